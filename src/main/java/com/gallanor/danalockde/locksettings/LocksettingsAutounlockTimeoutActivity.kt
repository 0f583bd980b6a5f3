/*
 * Lets the user pick an auto-unlock timeout of 5, 10, 20, 30 or 40 minutes and keeps the choice in
 * the private "myprefs" shared preferences under one key, as milliseconds. Each option's click
 * listener writes that key (or, for 20 minutes, deletes it) with a synchronous commit, then calls
 * loadGeofenceAndUpdateUI. That method hides every selection marker and shows the one that matches
 * the stored value. The same refresh runs once in onCreate, so the screen opens showing the saved
 * choice. The preference key is the only state shared between the writes and the read.
 */
package com.gallanor.danalockde.locksettings

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.R

class LocksettingsAutounlockTimeoutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautounlocktimeout)

        if("gerdalock" != "gerdalock")
        {
            val typeFace : Typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            val locksettings_appbar_header = findViewById<TextView>(R.id.locksettings_autimeout_header)
            locksettings_appbar_header.setTypeface(typeFace)
        }

        // Marks the saved timeout as soon as the layout is set. This call only reads preferences
        // and marker views, so it does not need the listeners below to exist yet; with nothing
        // saved, the 20-minute marker is shown.
        loadGeofenceAndUpdateUI()

        val btn_back_locksettings_au_timeout = findViewById<ImageButton>(R.id.btn_back_locksettings_au_timeout)
        btn_back_locksettings_au_timeout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // Fetched once and captured by every listener below; each click opens its own editor from
        // it.
        val sharedPref       = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        val btn_au_timeout5 = findViewById<TextView>(R.id.btn_au_timeout5)
        btn_au_timeout5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editor           = sharedPref.edit()
                // 1000*60*5 = 300000 ms. loadGeofenceAndUpdateUI matches this exact product, so a
                // value changed here must also change in its when branches.
                editor.putInt("com.gallanor.danalockde.AU_timeout", (1000*60*5)) // 5 min
                // commit writes synchronously, so the refresh on the next line reads the new value
                // rather than the old one.
                editor.commit()
                loadGeofenceAndUpdateUI()
            }
        })

        val btn_au_timeout10 = findViewById<TextView>(R.id.btn_au_timeout10)
        btn_au_timeout10.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editor           = sharedPref.edit()
                editor.putInt("com.gallanor.danalockde.AU_timeout", (1000*60*10)) // 10 min
                editor.commit()
                loadGeofenceAndUpdateUI()
            }
        })

        val btn_au_timeout20 = findViewById<TextView>(R.id.btn_au_timeout20)
        btn_au_timeout20.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editor           = sharedPref.edit()
                // 20 minutes is stored as the key's absence. getInt then returns its default 0,
                // which the refresh maps to the 20-minute marker.
                editor.remove("com.gallanor.danalockde.AU_timeout")
                editor.commit()
                loadGeofenceAndUpdateUI()
            }
        })

        val btn_au_timeout30 = findViewById<TextView>(R.id.btn_au_timeout30)
        btn_au_timeout30.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editor           = sharedPref.edit()
                editor.putInt("com.gallanor.danalockde.AU_timeout", (1000*60*30)) // 30 min
                editor.commit()
                loadGeofenceAndUpdateUI()
            }
        })

        val btn_au_timeout40 = findViewById<TextView>(R.id.btn_au_timeout40)
        btn_au_timeout40.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editor           = sharedPref.edit()
                editor.putInt("com.gallanor.danalockde.AU_timeout", (1000*60*40)) // 40 min
                editor.commit()
                loadGeofenceAndUpdateUI()
            }
        })
    }

    /**
     * Sets all five markers to alpha 0 first, so at most one is visible after each call. It then
     * reads the timeout with default 0 and raises the matching marker to alpha 1.
     */
    fun loadGeofenceAndUpdateUI()
    {
        var imgBtnTimeout5Selected = findViewById<ImageView>(R.id.btn_au_timeout5_selected)
        imgBtnTimeout5Selected.alpha = 0.0.toFloat()

        var imgBtnTimeout10Selected = findViewById<ImageView>(R.id.btn_au_timeout10_selected)
        imgBtnTimeout10Selected.alpha = 0.0.toFloat()

        var imgBtnTimeout20Selected = findViewById<ImageView>(R.id.btn_au_timeout20_selected)
        imgBtnTimeout20Selected.alpha = 0.0.toFloat()

        var imgBtnTimeout30Selected = findViewById<ImageView>(R.id.btn_au_timeout30_selected)
        imgBtnTimeout30Selected.alpha = 0.0.toFloat()

        var imgBtnTimeout40Selected = findViewById<ImageView>(R.id.btn_au_timeout40_selected)
        imgBtnTimeout40Selected.alpha = 0.0.toFloat()

         val sharedPref  = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
         val timeout     = sharedPref.getInt("com.gallanor.danalockde.AU_timeout", 0)
         // Each branch uses the same product the buttons write, e.g. 1000*60*30 = 1800000. A
         // stored value that matches none of them, such as 1200000, falls to else and leaves every
         // marker hidden.
         when(timeout) {
            0 -> {
               findViewById<ImageView>(R.id.btn_au_timeout20_selected).setAlpha(1.0.toFloat())
            }
            (1000*60*5) -> {
               findViewById<ImageView>(R.id.btn_au_timeout5_selected).setAlpha(1.0.toFloat())
            }
            (1000*60*10) -> {
               findViewById<ImageView>(R.id.btn_au_timeout10_selected).setAlpha(1.0.toFloat())
            }
            (1000*60*30) -> {
               findViewById<ImageView>(R.id.btn_au_timeout30_selected).setAlpha(1.0.toFloat())
            }
            (1000*60*40) -> {
               findViewById<ImageView>(R.id.btn_au_timeout40_selected).setAlpha(1.0.toFloat())
            }
            else -> {

            }
        }
    }
}
