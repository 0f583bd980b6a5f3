/*
 * Lets the user pick one of seven key intervals and marks the chosen one. Each interval row's
 * click listener writes a string into the private "myprefs" preferences under the keyintervaltemp
 * key, or removes that key for 24 hours. It then calls loadGeofenceAndUpdateUI, which hides every
 * check indicator and reveals the one matching the stored value. onCreate runs that same method
 * once after setContentView, so the screen opens with the saved choice already marked.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.gallanor.danalockde.R

class LockusersKeyIntervalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // This must come before loadGeofenceAndUpdateUI and every findViewById below, or they
        // would find no views.
        setContentView(R.layout.activity_lockuserskeyinterval)

        if ("gerdalock" != "gerdalock") {
            val typeface = Typeface.createFromAsset(
                    applicationContext.assets,
                    "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            findViewById<TextView>(R.id.lockusers_keyinterval_header).typeface = typeface
        }

        //mark the currently selected interval
        loadGeofenceAndUpdateUI()

        // The anonymous back-button listener uses this reference because inside it this means the
        // listener object, not the activity.
        val mActivity = this


        // Back button
        findViewById<ImageButton>(R.id.btn_back_lockusers_keyinterval).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mActivity.finish()
            }
        })

        // One handle serves all seven interval listeners, and loadGeofenceAndUpdateUI opens the
        // same file by name and reads the same key.
        val sharedPref      = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        // 15min
        findViewById<TextView>(R.id.btn_interval_15min).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val editor = sharedPref.edit()
                // Read as seconds, the value matches the label: 900 = 15 × 60. commit writes
                // synchronously, so the redraw that follows sees the new value.
                editor.putString("com.gallanor.danalockde.keyintervaltemp", "900")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

        // 1hour
        findViewById<TextView>(R.id.btn_interval_1hour).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.keyintervaltemp", "3600")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

        // 24hours
        findViewById<TextView>(R.id.btn_interval_24hours).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPref.edit()
                // 24 hours is stored as the absence of the key, not as "86400".
                // loadGeofenceAndUpdateUI maps both the missing key and "86400" to the 24-hour
                // indicator.
                editor.remove("com.gallanor.danalockde.keyintervaltemp")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

        // 1week
        findViewById<TextView>(R.id.btn_interval_1week).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.keyintervaltemp", "604800")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

        // 1month
        findViewById<TextView>(R.id.btn_interval_1month).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val editor = sharedPref.edit()
                // 2678400 = 31 × 86400, so a month here is 31 days. The 6-month value 16070400 is
                // 186 × 86400, and the 1-year value 31536000 is 365 × 86400.
                editor.putString("com.gallanor.danalockde.keyintervaltemp", "2678400")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

        // 6month
        findViewById<TextView>(R.id.btn_interval_6month).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.keyintervaltemp", "16070400")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

        // 1year
        findViewById<TextView>(R.id.btn_interval_1year).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.keyintervaltemp", "31536000")
                editor.commit()

                //update UI to show current key interval
                loadGeofenceAndUpdateUI()
            }
        })

    }

    // Show current key interval on screen
    fun loadGeofenceAndUpdateUI(){

        //hide all indicator icons
        findViewById<ImageView>(R.id.btn_interval_15min_selected)   .alpha = 0f
        // All indicators are reset first, so at most one is visible even after repeated taps.
        // Alpha 0 hides an image while keeping its place in the layout.
        findViewById<ImageView>(R.id.btn_interval_1hour_selected)   .alpha = 0f
        findViewById<ImageView>(R.id.btn_interval_24hours_selected) .alpha = 0f
        findViewById<ImageView>(R.id.btn_interval_1week_selected)   .alpha = 0f
        findViewById<ImageView>(R.id.btn_interval_1month_selected)  .alpha = 0f
        findViewById<ImageView>(R.id.btn_interval_6month_selected)  .alpha = 0f
        findViewById<ImageView>(R.id.btn_interval_1year_selected)   .alpha = 0f

        // Preferences are read afresh on every call, so the marks always reflect whatever the last
        // listener committed.
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // A missing key yields the default given here, which the first check below treats as 24
        // hours.
        val savedInterval = sharedPreferences.getString("com.gallanor.danalockde.keyintervaltemp", "")

        if(savedInterval == ""){
            findViewById<ImageView>(R.id.btn_interval_24hours_selected).alpha = 1f
        }


        // Each check is an independent exact string match. A stored value outside this list, such
        // as "1800", leaves every indicator hidden.
        if(savedInterval == "86400"){
            findViewById<ImageView>(R.id.btn_interval_24hours_selected).alpha = 1f
        }
        if(savedInterval == "900"){
            findViewById<ImageView>(R.id.btn_interval_15min_selected).alpha = 1f
        }
        if(savedInterval == "3600"){
            findViewById<ImageView>(R.id.btn_interval_1hour_selected).alpha = 1f
        }
        if(savedInterval == "604800" ){
            findViewById<ImageView>(R.id.btn_interval_1week_selected).alpha = 1f
        }
        if(savedInterval == "2678400"){
            findViewById<ImageView>(R.id.btn_interval_1month_selected).alpha = 1f
        }
        if(savedInterval == "16070400"){
            findViewById<ImageView>(R.id.btn_interval_6month_selected).alpha = 1f
        }
        if(savedInterval == "31536000"){
            findViewById<ImageView>(R.id.btn_interval_1year_selected).alpha = 1f
        }



    }



}
