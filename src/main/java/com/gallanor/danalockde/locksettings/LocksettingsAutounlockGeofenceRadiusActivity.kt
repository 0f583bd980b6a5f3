/*
 * Lets the user pick the auto-unlock geofence radius from five fixed choices, stored under the
 * geofenceradius key in the "myprefs" shared preferences. Each choice button commits its value,
 * redraws the selection markers through loadGeofenceAndUpdateUI, and then starts the
 * ResetGeofences service through resetGeofences. The 800 m choice is the default and is stored as
 * an absent key, so both this screen and the advanced screen treat a read of 0 as 800. The write
 * has to finish before the redraw, because the redraw reads the value back from preferences.
 */
package com.gallanor.danalockde.locksettings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.gallanor.danalockde.R
import com.gallanor.danalockde.ResetGeofences

class LocksettingsAutounlockGeofenceRadiusActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautounlockgeofenceradius)

        if ("gerdalock" != "gerdalock") {
            val tf: Typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val headerTextView: TextView = findViewById<TextView>(R.id.locksettings_geofenceradius_header)
            headerTextView.setTypeface(tf)
        }

        // This runs before the listeners are attached, so the marker for the stored radius is
        // visible as soon as the screen opens.
        loadGeofenceAndUpdateUI()

        val btnBack = findViewById<ImageButton>(R.id.btn_back_locksettings_au_geofenceradius) as ImageButton
        btnBack.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val btn400 = findViewById<TextView>(R.id.btn_au_radius400)
        btn400.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    putInt("com.gallanor.danalockde.geofenceradius", 400)
                    // commit() finishes the write before loadGeofenceAndUpdateUI reads the key
                    // back, so the marker moves to the new choice.
                    commit()
                }
                loadGeofenceAndUpdateUI()
                resetGeofences()
            }
        })
        val btn600 = findViewById<TextView>(R.id.btn_au_radius600)
        btn600.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    putInt("com.gallanor.danalockde.geofenceradius", 600)
                    commit()
                }
                loadGeofenceAndUpdateUI()
                resetGeofences()
            }
        })
        val btn800 = findViewById<TextView>(R.id.btn_au_radius800)
        btn800.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    // 800 is saved by removing the key rather than by storing 800. A stored 800
                    // would match no branch in loadGeofenceAndUpdateUI and would leave every
                    // marker hidden.
                    remove("com.gallanor.danalockde.geofenceradius")
                    commit()
                }
                loadGeofenceAndUpdateUI()
                resetGeofences()
            }
        })
        val btn1200 = findViewById<TextView>(R.id.btn_au_radius1200)
        btn1200.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    putInt("com.gallanor.danalockde.geofenceradius", 1200)
                    commit()
                }
                loadGeofenceAndUpdateUI()
                resetGeofences()
            }
        })
        val btn1600 = findViewById<TextView>(R.id.btn_au_radius1600)
        btn1600.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    putInt("com.gallanor.danalockde.geofenceradius", 1600)
                    commit()
                }
                loadGeofenceAndUpdateUI()
                resetGeofences()
            }
        })
    }

    /**
     * Starts the ResetGeofences service with no extras. Every radius button calls it, even when
     * the already selected radius is tapped again.
     */
    fun resetGeofences() {
        // Recreate the geofences so the new radius takes effect
        val intent = Intent(this, ResetGeofences::class.java)
        startService(intent)
    }

    /**
     * Hides all five markers first, then shows only the one matching the stored radius. For
     * example, a stored 600 leaves only btn_au_radius600_selected at full opacity. Any value other
     * than the five known ones leaves all markers hidden.
     */
    fun loadGeofenceAndUpdateUI() {
        findViewById<ImageView>(R.id.btn_au_radius400_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_au_radius600_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_au_radius800_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_au_radius1200_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_au_radius1600_selected).alpha = 0.0F
        // Load geofence radius with shared prefs
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val geofenceRadiusMeters = sharedPref.getInt("com.gallanor.danalockde.geofenceradius",0)
        // getInt returns 0 when the key is missing, which is the 800 m default.
        if (geofenceRadiusMeters == 0) {
            findViewById<ImageView>(R.id.btn_au_radius800_selected).alpha = 1.0F
        } else if (geofenceRadiusMeters == 400) {
            findViewById<ImageView>(R.id.btn_au_radius400_selected).alpha = 1.0F
        } else if (geofenceRadiusMeters == 600) {
            findViewById<ImageView>(R.id.btn_au_radius600_selected).alpha = 1.0F
        } else if (geofenceRadiusMeters == 1200) {
            findViewById<ImageView>(R.id.btn_au_radius1200_selected).alpha = 1.0F
        } else if (geofenceRadiusMeters == 1600) {
            findViewById<ImageView>(R.id.btn_au_radius1600_selected).alpha = 1.0F
        }
    }
}
