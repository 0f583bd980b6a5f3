/*
 * Shows the app settings screen, with a back button that closes it and a switch that stores a
 * debug flag in the private myprefs preferences. In onCreate, the switch is wired so that checking
 * it writes true under the debugOn key and unchecking it removes the key. onStart runs after
 * onCreate and on every return to the screen, and it sets the switch from the stored value.
 */
package com.gallanor.danalockde.appsettings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.R

class AppsettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appsettings)

        // The custom header font is applied to every flavor except gerdalock, which keeps the
        // layout's font.
        if (BuildConfig.FLAVOR != "gerdalock") {
            val bebas: Typeface =
                Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val tvheader = findViewById<TextView>(R.id.appsettings_header)
            tvheader.setTypeface(bebas)
        }

        // Back button
        val back = findViewById<ImageButton>(R.id.btn_back_appsettings)
        back.setOnClickListener {
            finish()
        }

        val debugOnSharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val activateDebugOnView = findViewById<Switch>(R.id.debugOn_active_switch)
        activateDebugOnView.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked)
            {
                with (debugOnSharedPref.edit()) {
                    putBoolean("com.gallanor.danalockde.debugOn", true)
                    // commit writes synchronously, so the value is stored before the listener
                    // returns.
                    commit()
                }
            } else {
                with (debugOnSharedPref.edit()) {
                    // Removing the key rather than writing false lets reads fall back to their
                    // default of false.
                    remove("com.gallanor.danalockde.debugOn")
                    commit()
                }
            }
        }

    }
    override fun onStart() {
        super.onStart()
        val debugOnSharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val debugOnSharedPref_value = debugOnSharedPref.getBoolean("com.gallanor.danalockde.debugOn", false)
        // The listener is already registered, so setting isChecked here fires it only when the
        // state changes, and it then rewrites the same value.
        if(debugOnSharedPref_value)
        {
            val activateDebugOnView = findViewById<Switch>(R.id.debugOn_active_switch)
            activateDebugOnView.isChecked = true
        }
        else
        {
            val activateDebugOnView = findViewById<Switch>(R.id.debugOn_active_switch)
            activateDebugOnView.isChecked = false
        }
    }
}
