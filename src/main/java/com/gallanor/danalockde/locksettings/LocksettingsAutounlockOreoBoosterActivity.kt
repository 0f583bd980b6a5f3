/*
 * Lets the user choose the Oreo booster level for auto-unlock: off, standard or high. The level is
 * stored as an int under the oreobooster key in the "myprefs" shared preferences, where 0 is off,
 * 2 is high and a missing key reads as 1, standard. Each button commits its value, redraws the
 * selection markers with loadAndUpdateUI, and restarts OreoGeofenceService through
 * resetOreoService. The advanced settings screen reads the same key with the same default to label
 * its booster row.
 */
package com.gallanor.danalockde.locksettings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.gallanor.danalockde.OreoGeofenceService
import com.gallanor.danalockde.R

class LocksettingsAutounlockOreoBoosterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautounlockoreobooster)

        if ("gerdalock" != "gerdalock") {
            val tf: Typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val headerTextView: TextView = findViewById<TextView>(R.id.locksettings_oreobooster_header)
            headerTextView.setTypeface(tf)
        }

        // This runs before the listeners are attached, so the current level's marker shows as soon
        // as the screen opens.
        loadAndUpdateUI()

        val btnBack = findViewById<ImageButton>(R.id.btn_back_locksettings_au_oreobooster) as ImageButton
        btnBack.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val btnOff = findViewById<TextView>(R.id.btn_ob_off)
        btnOff.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    putInt("com.gallanor.danalockde.oreobooster", 0)
                    // The commit completes before loadAndUpdateUI reads the level back, so the
                    // marker reflects the new choice.
                    commit()
                }
                loadAndUpdateUI()
                resetOreoService()
            }
        })
        val btnOn = findViewById<TextView>(R.id.btn_ob_on)
        btnOn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    // Standard is saved by removing the key, so the getInt default of 1 supplies
                    // it on every read.
                    remove("com.gallanor.danalockde.oreobooster")
                    commit()
                }
                loadAndUpdateUI()
                resetOreoService()
            }
        })
        val btnHigh = findViewById<TextView>(R.id.btn_ob_high)
        btnHigh.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(sharedPref.edit()) {
                    putInt("com.gallanor.danalockde.oreobooster", 2)
                    commit()
                }
                loadAndUpdateUI()
                resetOreoService()
            }
        })
    }

    /**
     * Does nothing below API 26, where startForegroundService is not available. On API 26 and
     * above, it stops the service and then starts it again in the foreground after each booster
     * change.
     */
    fun resetOreoService() {
        // Restart the oreo geofence service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val oreoIntent = Intent(this, OreoGeofenceService::class.java)
            stopService(oreoIntent)
            startForegroundService(oreoIntent)
        }
    }

    /**
     * Clears all three markers, then shows the one for the stored level. For example, after the
     * High button commits 2, only btn_ob_high_selected is opaque. A value other than 0, 1 or 2
     * leaves no marker shown.
     */
    fun loadAndUpdateUI() {
        findViewById<ImageView>(R.id.btn_ob_off_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_ob_on_selected).alpha = 0.0F
        findViewById<ImageView>(R.id.btn_ob_high_selected).alpha = 0.0F
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val oreoBooster: Int = sharedPref.getInt("com.gallanor.danalockde.oreobooster", 1)
        if (oreoBooster == 1) {
            findViewById<ImageView>(R.id.btn_ob_on_selected).alpha = 1.0F
        } else if (oreoBooster == 0) {
            findViewById<ImageView>(R.id.btn_ob_off_selected).alpha = 1.0F
        } else if (oreoBooster == 2) {
            findViewById<ImageView>(R.id.btn_ob_high_selected).alpha = 1.0F
        }
    }
}
