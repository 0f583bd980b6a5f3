/*
 * Lets the user edit a lock name held in the static LocksettingsActivity.newlockname. onCreate
 * copies that field into the EditText, and the back button writes the edited text back to the same
 * field before finishing. The name therefore travels through shared state rather than through an
 * activity result.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.gallanor.danalockde.R

class LocksettingsLocknameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingslockname)

        // The custom header font is skipped for the gerdalock variant
        if(!("gerdalock" == "gerdalock")) {
            val font = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val viewsetupheader: TextView = findViewById<View>(R.id.locksettings_lockname_header) as TextView
            viewsetupheader.typeface = font
        }

        findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).setOnClickListener {
            val viewValue = findViewById<EditText>(R.id.locksettings_lockname_value)
            // Only this button stores the edit, so leaving the screen any other way keeps the
            // previous value.
            LocksettingsActivity.newlockname = viewValue.text.toString()
            finish()
        }

        // When the field is null, the box stays empty and a short toast reports it.
        if (LocksettingsActivity.newlockname != null)
            findViewById<EditText>(R.id.locksettings_lockname_value).setText(LocksettingsActivity.newlockname)
        else
            Toast.makeText(this,"Did not get lockname", Toast.LENGTH_SHORT).show()
    }

}
