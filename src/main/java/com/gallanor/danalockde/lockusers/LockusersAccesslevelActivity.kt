/*
 * Lets the user pick one of five access levels and marks the pick with a checkmark. Tapping an
 * option does three things in order: it writes a level string under the accessleveltemp key in the
 * "myprefs" preferences (the guest-with-account option removes the key instead), redraws the
 * checkmarks through loadGeofenceAndUpdateUI, and clears the nametoinvitetemp key. The preference
 * file is the only state the screen keeps, so the choice outlives the screen.
 * loadGeofenceAndUpdateUI needs the layout to be set first, because it looks up the checkmark
 * views by id.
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

class LockusersAccesslevelActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersaccesslevel)

        if ("gerdalock" != "gerdalock") {
            val context : Context = applicationContext

            val avenir : Typeface  = Typeface.createFromAsset(context.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val txtView : TextView = findViewById(R.id.lockusers_accesslevel_header)
            txtView.setTypeface(avenir)
        }

        // Runs once at start so the checkmark shows a level stored on an earlier visit. It must
        // come after setContentView, because it calls findViewById.
        loadGeofenceAndUpdateUI()

        val backButton: ImageButton = findViewById(R.id.btn_back_lockusers_accesslevel) as ImageButton
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closes the screen without changing the stored level, so the last option tapped
                // stays saved.
                finish()
            }
        })

        // Mode 0 is MODE_PRIVATE. All five listeners below capture this one handle.
        val sharedPref = getSharedPreferences("myprefs",0)

        val btnAccesslevelGUESTWITHACCOUNT:TextView = findViewById(R.id.btn_accesslevel_GUESTWITHACCOUNT) as TextView
        btnAccesslevelGUESTWITHACCOUNT.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPref.edit()
                // This option removes the key instead of storing a value. A later read then falls
                // back to the "" default, which loadGeofenceAndUpdateUI maps to this option's
                // checkmark.
                editor.remove("com.gallanor.danalockde.accessleveltemp")
                // commit writes synchronously, so the refresh on the next line already reads the
                // changed state.
                editor.commit()
                loadGeofenceAndUpdateUI()
                val editor2 = sharedPref.edit()
                // Every option clears this key after the refresh, whichever level is picked.
                editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
                editor2.commit()
            }
        })

        val btnAccesslevelGUESTWITHOUTACCOUNT:TextView = findViewById(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT) as TextView
        btnAccesslevelGUESTWITHOUTACCOUNT.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPref.edit()
                // Same sequence as the option above, but it stores a string that
                // loadGeofenceAndUpdateUI compares exactly.
                editor.putString("com.gallanor.danalockde.accessleveltemp", "GUESTWITHOUTACCOUNT")
                editor.commit()
                loadGeofenceAndUpdateUI()
                val editor2 = sharedPref.edit()
                editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
                editor2.commit()
            }
        })

        val btnAccesslevelKNOWNADMIN:TextView = findViewById(R.id.btn_accesslevel_KNOWNADMIN) as TextView
        btnAccesslevelKNOWNADMIN.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.accessleveltemp", "KNOWNADMIN")
                editor.commit()
                loadGeofenceAndUpdateUI()
                val editor2 = sharedPref.edit()
                editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
                editor2.commit()
            }
        })

        val btnAccesslevelNEWADMIN:TextView = findViewById(R.id.btn_accesslevel_NEWADMIN) as TextView
        btnAccesslevelNEWADMIN.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.accessleveltemp", "NEWADMIN")
                editor.commit()
                loadGeofenceAndUpdateUI()
                val editor2 = sharedPref.edit()
                editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
                editor2.commit()
            }
        })

        val btnAccesslevelGROUP:TextView = findViewById(R.id.btn_accesslevel_GROUP) as TextView
        btnAccesslevelGROUP.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                val editor = sharedPref.edit()
                editor.putString("com.gallanor.danalockde.accessleveltemp", "GROUP")
                editor.commit()
                loadGeofenceAndUpdateUI()
                val editor2 = sharedPref.edit()
                editor2.remove("com.gallanor.danalockde.nametoinvitetemp")
                editor2.commit()
            }
        })
    }

    /**
     * Rebuilds the checkmarks from the stored level alone. Calling it again with the same stored
     * value gives the same result.
     */
    fun loadGeofenceAndUpdateUI(){

        //reset all ok buttons
        val okbutton1 :ImageView = findViewById(R.id.btn_accesslevel_GUESTWITHACCOUNT_selected) as ImageView
        // All five checkmarks are hidden first, so at most one is visible after the branch below.
        okbutton1.setAlpha(0f)
        val okbutton2 :ImageView = findViewById(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT_selected) as ImageView
        okbutton2.setAlpha(0f)
        val okbutton3 :ImageView = findViewById(R.id.btn_accesslevel_KNOWNADMIN_selected) as ImageView
        okbutton3.setAlpha(0f)
        val okbutton4 :ImageView = findViewById(R.id.btn_accesslevel_NEWADMIN_selected) as ImageView
        okbutton4.setAlpha(0f)
        val okbutton5 :ImageView = findViewById(R.id.btn_accesslevel_GROUP_selected) as ImageView
        okbutton5.setAlpha(0f)

        val sharedPref = getSharedPreferences("myprefs",0)
        // If the key is absent, the read returns the "" default given here.
        val accesslevel: String? = sharedPref.getString("com.gallanor.danalockde.accessleveltemp", "")

        // Example: after a tap on KNOWNADMIN the stored value is "KNOWNADMIN", so only the
        // KNOWNADMIN checkmark ends at alpha 1. A value matching none of these branches leaves all
        // five hidden.
        if (accesslevel == "") {
            val okbutton :ImageView = findViewById(R.id.btn_accesslevel_GUESTWITHACCOUNT_selected) as ImageView
            okbutton.setAlpha(1f)
        } else if (accesslevel == "GUESTWITHOUTACCOUNT") {
            val okbutton :ImageView = findViewById(R.id.btn_accesslevel_GUESTWITHOUTACCOUNT_selected) as ImageView
            okbutton.setAlpha(1f)
        } else if (accesslevel == "KNOWNADMIN") {
            val okbutton :ImageView = findViewById(R.id.btn_accesslevel_KNOWNADMIN_selected) as ImageView
            okbutton.setAlpha(1f)
        } else if (accesslevel == "NEWADMIN") {
            val okbutton :ImageView = findViewById(R.id.btn_accesslevel_NEWADMIN_selected) as ImageView
            okbutton.setAlpha(1f)
        } else if (accesslevel == "GROUP") {
            val okbutton :ImageView = findViewById(R.id.btn_accesslevel_GROUP_selected) as ImageView
            okbutton.setAlpha(1f)
        }

    }
}
