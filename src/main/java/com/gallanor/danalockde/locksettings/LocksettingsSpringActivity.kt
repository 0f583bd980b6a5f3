/*
 * Lets the user view and change the lock's BRAKE_AND_GO_BACK value with a 0–20 seek bar, and turn
 * a per-key switch_unlockwithoutspring option on or off. onCreate finds the selected key through
 * MainActivity's static lists and looks up its DLKey type. It reads the switch state from
 * SharedPreferences, then copies the current value from LocksettingsActivity.msettings into
 * progrees. Seek bar moves update progrees, the label and the switch's visibility, and the switch
 * is only shown for V3 keys when the value is nonzero. onPause writes progrees back into the
 * shared msettings map.
 */
package com.gallanor.danalockde.locksettings

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import kotlinx.android.synthetic.main.activity_locksettingsspring.*

class LocksettingsSpringActivity : AppCompatActivity() {


    // Last value shown on the seek bar. It stays null when msettings or its BRAKE_AND_GO_BACK
    // entry is missing, and in that case onPause writes nothing back.
    var progrees: Int?=null
    // Set in onCreate before any settings check, so it exists even when onCreate returns early. It
    // then has no max, progress or listener set.
    var seekbarcontrol: SeekBar? = null

    override fun onCreate( savedInstanceState:  Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsspring)

        //set font start
        if (!BuildConfig.FLAVOR.equals("gerdalock")) {
            // Only used for the header text; the gerdalock flavor keeps the layout's default font.
            val typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            val tview = findViewById<TextView>(R.id.locksettings_spring_header)
            tview.setTypeface(typeface)
        }
        //set font end

        //show unlock without spring
        var unlockwithoutspringvisablity = constraintlayout_UWS
        // The panel is hidden with alpha rather than visibility, so it still takes up layout
        // space. Its OK button is disabled so the invisible button cannot take taps.
        unlockwithoutspringvisablity.setAlpha(0.0F);
        var unlockwithoutsprigbutoon = buttonok_UWS
        unlockwithoutsprigbutoon.setEnabled(false);

        findViewById<ImageButton>(R.id.btn_back_locksettings_spring).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@LocksettingsSpringActivity.finish()
            }

        })

        // Stays empty when rVkeys is empty, so every such case reads and writes the same
        // preference entry.
        var selectedKeyname :String = ""
        var keytype: DLKey.DLKeyType? = null
        if (!MainActivity.rVkeys!!.isEmpty()) {
            //get selected key
            var selectedItem = MainActivity.rVkeys!!.get(MainActivity.rVkeys_selected!!)
            var selectedkeyid: String = selectedItem
            selectedKeyname =selectedkeyid

            //get selected key type
            var sKey: DLKey? = null;
            // The match ignores case and keeps the last matching key. With no match, keytype stays
            // null and the switch is never made visible below.
            for (key in MainActivity.mKeys!!) {
                var keyid = key.deviceId
                if (keyid.toUpperCase().equals(selectedkeyid.toUpperCase())) sKey = key
            }
            if (sKey != null) keytype = sKey.type
        }

        //Get data from sharedpreferences
        val sharedPref = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Per-key preference suffix. For example, key name "ab12" gives the full key
        // "com.gallanor.danalockde.UWS_AB12".
        var UWS = "UWS_" + selectedKeyname.toUpperCase()
        // A missing entry reads as false, which matches the else branch that removes the entry.
        if (sharedPref.getBoolean("com.gallanor.danalockde." + UWS, false))
        {
            var prefSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
            prefSwitch.setChecked(true)
        }
        else{
            var prefSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
            prefSwitch.setChecked(false)
        }

        //set switch to activate unlock without spring for selected key
        var uwsSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
        // The listener is attached after the initial setChecked, so loading the stored state does
        // not write it back or open the panel. Later programmatic setChecked(false) calls (value
        // 0) do fire it and remove the entry.
        uwsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                val editor = sharedPref.edit()
                editor.putBoolean("com.gallanor.danalockde." + UWS, true)
                // commit writes synchronously, so the value is on disk before the panel opens.
                editor.commit()
                //open panel
                var unlockwithoutspringvisablity = constraintlayout_UWS
                // Only switching on opens the panel; switching off removes the preference but
                // leaves the panel as it is.
                unlockwithoutspringvisablity.setAlpha(1.0F);
                //set button clickable
                var unlockwithoutsprigbutoon = buttonok_UWS
                unlockwithoutsprigbutoon.setEnabled(true);

            } else {
                val editor = sharedPref.edit()
                editor.remove("com.gallanor.danalockde." + UWS)
                editor.commit()
            }
        }


        //hide when unlock without spring display open
        findViewById<Button>(R.id.buttonok_UWS).setOnClickListener(object : View.OnClickListener {
            // The OK button is the only thing that hides the panel again; it also disables itself,
            // as in the initial state.
            override fun onClick(v: View) {
               var unlockwithoutspringvisablity  = constraintlayout_UWS
               unlockwithoutspringvisablity.setAlpha(0.0F);
               var unlockwithoutsprigbutoon = buttonok_UWS
               unlockwithoutsprigbutoon.setEnabled(false);
            }

        })




        // Throws if the view with this id is not a SeekBar.
        seekbarcontrol = this.findViewById<View>(R.id.locksettings_spring_seekBar) as SeekBar
        //Get spring setting from lock settings
        if (LocksettingsActivity.msettings == null) return
        progrees = LocksettingsActivity.msettings!![LockSetting.BRAKE_AND_GO_BACK]
        if (progrees == null) return



        if(seekbarcontrol!=null) {
            // Range is 0..20; the label treats each step as seconds and 0 as off.
            seekbarcontrol!!.setMax(20)
        }
        if(seekbarcontrol!=null) {
           // Set before the listener is attached, so the label and switch state for the loaded
           // value are set by the branches below.
           seekbarcontrol!!.setProgress(progrees!!)
        }
        val seekbarvalue = findViewById<View>(R.id.locksettings_spring_value) as TextView
        // Zero hides and disables the switch and its text. Unchecking it first fires the switch
        // listener, which removes the stored per-key preference.
        if (progrees == 0) {
            seekbarvalue.setText(resources.getString(R.string.off))
            var checkSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
            checkSwitch.setChecked(false)
            var alphaSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
            alphaSwitch.setAlpha(0.0F)
            var enableSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
            enableSwitch.setEnabled(false)
            var uwsText  = findViewById<TextView>(R.id.txt_unlockwithoutspring)
            uwsText.setAlpha(0.0F)

        } else if(progrees == 1)
        {
            // Singular unit, for example "1 " plus the R.string.second text.
            seekbarvalue.setText(progrees.toString()+ " " + resources.getString(R.string.second))
            // For non-V3 or unknown keys the switch keeps whatever alpha and enabled state the
            // layout gives it.
            if(keytype!= null && keytype == DLKey.DLKeyType.V3)
            {
                var alphaSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                alphaSwitch.setAlpha(1.0F)
                var enableSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                enableSwitch.setEnabled(true)
                var uwsText  = findViewById<TextView>(R.id.txt_unlockwithoutspring)
                uwsText.setAlpha(1.0F)
            }

        }else
        {
            // Values 2..20 use the plural unit, for example "5 " plus the R.string.seconds text.
            seekbarvalue.setText(progrees.toString()+ " " + resources.getString(R.string.seconds))
            if(keytype!= null && keytype == DLKey.DLKeyType.V3)
            {
                var alphaSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                alphaSwitch.setAlpha(1.0F)
                var enableSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                enableSwitch.setEnabled(true)
                var uwsText  = findViewById<TextView>(R.id.txt_unlockwithoutspring)
                uwsText.setAlpha(1.0F)
            }

        }


        if(seekbarcontrol!=null) {
            seekbarcontrol!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Repeats the initial three-way branch for every change; fromUser is ignored.
                // Dragging to 0 clears the stored switch preference just as loading 0 does.
                override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                    progrees = prog
                    if (prog == 0) {
                        seekbarvalue.setText(resources.getString(R.string.off))
                        var checkSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                        checkSwitch.setChecked(false)
                        var alphaSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                        alphaSwitch.setAlpha(0.0F)
                        var enableSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                        enableSwitch.setEnabled(false)
                        var uwsText  = findViewById<TextView>(R.id.txt_unlockwithoutspring)
                        uwsText.setAlpha(0.0F)
                    } else  if (prog == 1) {
                        seekbarvalue.setText(prog.toString() + " " + resources.getString(R.string.second))
                        if(keytype!= null && keytype == DLKey.DLKeyType.V3)
                        {
                            var alphaSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                            alphaSwitch.setAlpha(1.0F)
                            var enableSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                            enableSwitch.setEnabled(true)
                            var uwsText  = findViewById<TextView>(R.id.txt_unlockwithoutspring)
                            uwsText.setAlpha(1.0F)
                        }
                    }else{
                        seekbarvalue.setText(prog.toString() + " " +  resources.getString(R.string.seconds))
                        if(keytype!= null && keytype == DLKey.DLKeyType.V3)
                        {
                            var alphaSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                            alphaSwitch.setAlpha(1.0F)
                            var enableSwitch = findViewById<Switch>(R.id.switch_unlockwithoutspring)
                            enableSwitch.setEnabled(true)
                            var uwsText  = findViewById<TextView>(R.id.txt_unlockwithoutspring)
                            uwsText.setAlpha(1.0F)
                        }
                    }
                }

                // Nothing happens at drag start or end; progrees is only persisted in onPause.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }

            })
        }

    }
    override fun onPause() {
        super.onPause()
        // Writes only into the in-memory map shared with LocksettingsActivity; this activity saves
        // nothing else for the seek bar value.
        if(progrees != null && LocksettingsActivity.msettings!=null) LocksettingsActivity.msettings!!.put(LockSetting.BRAKE_AND_GO_BACK, progrees!!)
    }
}
