/*
 * Shows the advanced auto-unlock settings screen. It links to the geofence radius, timeout and
 * Oreo booster sub-screens, and labels each entry from the "myprefs" shared preferences that those
 * sub-screens write. onCreate attaches the click listeners and the notifications switch once.
 * onStart re-reads every preference each time the screen becomes visible, so a value changed in a
 * sub-screen shows up on return. For each key, a missing value stands for that setting's default.
 */
package com.gallanor.danalockde.locksettings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.gallanor.danalockde.R

class LocksettingsAutounlockExpertActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautounlockadvanced)

        if ("gerdalock" != "gerdalock") {
            val tf: Typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val headerTextView: TextView = findViewById<TextView>(R.id.locksettings_autounlockadvanced_header)
            headerTextView.setTypeface(tf)
        }

        val btnBack = findViewById<ImageButton>(R.id.btn_back_locksettings_au_advanced) as ImageButton
        btnBack.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Each sub-screen button only starts its activity. The value shown beside it is refreshed
        // by onStart when this screen comes back to the front.
        val btnGeofence = findViewById<TextView>(R.id.btn_au_advanced_radius) as TextView
        btnGeofence.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LocksettingsAutounlockExpertActivity, LocksettingsAutounlockGeofenceRadiusActivity::class.java)
                startActivity(intent)
            }
        })
        val btnTimeout = findViewById<TextView>(R.id.btn_au_timeout) as TextView
        btnTimeout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LocksettingsAutounlockExpertActivity, LocksettingsAutounlockTimeoutActivity::class.java)
                startActivity(intent)
            }
        })
        val btnOreoBooster = findViewById<TextView>(R.id.btn_au_advanced_oreobooster) as TextView
        btnOreoBooster.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LocksettingsAutounlockExpertActivity, LocksettingsAutounlockOreoBoosterActivity::class.java)
                startActivity(intent)
            }
        })
        // The notifications setting is stored in negative form. Checking the switch removes
        // GeoNotificationsOff and unchecking it stores true, so a missing key means notifications
        // are on.
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val switchNotifications = findViewById<Switch>(R.id.switch_au_geofencenotifications)
        // The setChecked calls in onStart also fire this listener when they change the switch
        // state, which just writes back the value that was read.
        switchNotifications.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    with(sharedPref.edit()) {
                        remove("com.gallanor.danalockde.GeoNotificationsOff")
                        // commit() writes to storage before returning, so the value is already
                        // saved the next time onStart reads it.
                        commit()
                    }
                } else {
                    with(sharedPref.edit()) {
                        putBoolean("com.gallanor.danalockde.GeoNotificationsOff", true)
                        commit()
                    }
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Load geofence radius with shared prefs
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val geofenceRadiusMeters = sharedPref.getInt("com.gallanor.danalockde.geofenceradius",0)
        // A stored 0 and a missing key both display 800 m. This matches the radius screen, which
        // saves 800 by removing the key and marks 800 as selected when it reads 0.
        if (geofenceRadiusMeters != 0) {
            val converted = findViewById<TextView>(R.id.txt_au_geofenceradius) as TextView
            converted.setText("$geofenceRadiusMeters m")
        } else {
            val converted = findViewById<TextView>(R.id.txt_au_geofenceradius) as TextView
            converted.setText("800 m")
        }

        // Load timeout with shared prefs
        val timeoutMillis: Int = sharedPref.getInt("com.gallanor.danalockde.AU_timeout",0)
        if (timeoutMillis != 0) {
            // The timeout is stored in milliseconds and shown in whole minutes using integer
            // division. For example, 1,200,000 / 1000 / 60 = 20 min, while 90,000 ms shows 1 min
            // because the remainder is dropped.
            val timeoutMinutes = timeoutMillis / 1000 / 60
            val timeoutTextView = findViewById<TextView>(R.id.txt_au_timeout) as TextView
            timeoutTextView.setText("$timeoutMinutes min")
        } else {
            val timeoutTextView = findViewById<TextView>(R.id.txt_au_timeout) as TextView
            // A missing key reads as 0 and shows the 20 min default.
            timeoutTextView.setText("20 min")
        }

        // Load handle geofence notifications with shared prefs
        val geofenceNotificationsOff = sharedPref.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false)
        // A missing key reads as false, so the switch shows notifications as on unless they were
        // explicitly turned off.
        if (geofenceNotificationsOff == false) {
            var switchNotifications = findViewById<Switch>(R.id.switch_au_geofencenotifications)
            switchNotifications.setChecked(true)
        } else {
            var switchNotifications = findViewById<Switch>(R.id.switch_au_geofencenotifications)
            switchNotifications.setChecked(false)
        }

        // The Oreo booster row is usable only on API 26 and above. Below that, it is made fully
        // transparent and disabled so it can't be tapped, although the invisible views still take
        // their layout space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<TextView>(R.id.btn_au_advanced_oreobooster).alpha = 1.0F
            findViewById<TextView>(R.id.btn_au_advanced_oreobooster).isEnabled = true
            findViewById<TextView>(R.id.txt_au_oreobooster).alpha = 1.0F
            findViewById<ImageView>(R.id.arrow_au_oreobooster).alpha = 1.0F
            // A missing key defaults to 1 (standard), the same default the booster screen uses; 0
            // is off and 2 is high. Any other stored value leaves the label text as it was.
            val oreoBooster: Int = sharedPref.getInt("com.gallanor.danalockde.oreobooster", 1)
            if (oreoBooster == 1) {
                findViewById<TextView>(R.id.txt_au_oreobooster).text = getString(R.string.oreobooster_standard_short)
            } else if (oreoBooster == 0) {
                findViewById<TextView>(R.id.txt_au_oreobooster).text = getString(R.string.oreobooster_off_short)
            } else if (oreoBooster == 2) {
                findViewById<TextView>(R.id.txt_au_oreobooster).text = getString(R.string.oreobooster_high_short)
            }
        } else {
            findViewById<TextView>(R.id.btn_au_advanced_oreobooster).alpha = 0.0F
            findViewById<TextView>(R.id.btn_au_advanced_oreobooster).isEnabled = false
            findViewById<TextView>(R.id.txt_au_oreobooster).alpha = 0.0F
            findViewById<ImageView>(R.id.arrow_au_oreobooster).alpha = 0.0F
        }
    }
}
