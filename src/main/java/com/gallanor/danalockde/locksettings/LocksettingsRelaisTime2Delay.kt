/*
 * Lets the user view and change the relay 2 time delay of the lock whose settings are held in the
 * shared msettings and mlocktype of LocksettingsActivity. onCreate reads the stored delay into
 * progrees in whole seconds, then sets a 20-position seek bar and a label to match. It also
 * installs a listener that turns each bar position back into seconds in progrees. onPause writes
 * progrees back into msettings, scaled to milliseconds for umV3 locks, so the shared settings must
 * be loaded before this screen opens.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locksettings.LocksettingsActivity.Companion.mlocktype
import com.gallanor.danalockde.locksettings.LocksettingsActivity.Companion.msettings

class LocksettingsRelaisTime2Delay: AppCompatActivity() {
    var seekbarcontrol: SeekBar? = null
    /**
     * Delay in whole seconds, taken from storage and later from the bar; it stays null when no
     * setting is present, which makes onPause skip the write.
     */
    var progrees:Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsrelaistime2delay)

        if("gerdalock" != "gerdalock") {
            var type = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            var txt_header = findViewById<TextView>(R.id.locksettings_relaistime2delay_header)
            txt_header.setTypeface(type)
        }

        var btnback = findViewById<ImageButton>(R.id.btn_back_locksettings_relaistime2delay)
        btnback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        seekbarcontrol = findViewById<SeekBar>(R.id.locksettings_relaistime2delay_seekBar)
        // Returning here leaves the bar without a maximum or listener, so the screen cannot change
        // anything.
        if(msettings == null) return
        // umV3 locks store the delay in milliseconds
        if(mlocktype.equals("umV3")) {
            var delay: Int? = msettings!!.get(LockSetting.RELAY_2_TIME_DELAY)
            // Integer division drops any sub-second part, e.g. 2500 ms becomes 2 seconds.
            if(delay != null) progrees = delay / 1000
        } else {
            progrees = msettings!!.get(LockSetting.RELAY_2_TIME_DELAY)
        }
        if(progrees == null) return
        // positions 0-10 are single seconds, 11-19 are coarser steps up to 180 seconds
        seekbarcontrol?.setMax(19)
        // A stored value that falls between steps keeps its exact value in progrees: 15 puts the
        // bar at position 11 (the 20 second step) while the label still shows 15 seconds, and 15
        // is written back unless the bar is moved. Values below 0 or above 180 match no branch and
        // leave the bar position unset.
        if (progrees!! >= 0 && progrees!! <= 10){
            seekbarcontrol?.setProgress(progrees!!)
        } else if (progrees!! >= 11 && progrees!! <= 20){
            seekbarcontrol?.setProgress(11)
        } else if (progrees!! >= 21 && progrees!! <= 30){
            seekbarcontrol?.setProgress(12)
        } else if (progrees!! >= 31 && progrees!! <= 40){
            seekbarcontrol?.setProgress(13)
        } else if (progrees!! >= 41 && progrees!! <= 50){
            seekbarcontrol?.setProgress(14)
        } else if (progrees!! >= 51 && progrees!! <= 60){
            seekbarcontrol?.setProgress(15)
        } else if (progrees!! >= 61 && progrees!! <= 90){
            seekbarcontrol?.setProgress(16)
        } else if (progrees!! >= 91 && progrees!! <= 120){
            seekbarcontrol?.setProgress(17)
        } else if (progrees!! >= 121 && progrees!! <= 150){
            seekbarcontrol?.setProgress(18)
        } else if (progrees!! >= 151 && progrees!! <= 180){
            seekbarcontrol?.setProgress(19)
        }
        val label = findViewById<TextView>(R.id.locksettings_relaistime2delay_value)
        // The label is filled here directly because setProgress ran before the listener was
        // attached, so it triggered no callback; only the value 1 takes the singular unit.
        if(progrees!= null && progrees == 0){
            label.setText(progrees.toString()+" "+resources.getString(R.string.seconds))
        } else if(progrees != null && progrees == 1) {
            label.setText(progrees.toString()+" "+resources.getString(R.string.second))
        } else{
            label.setText(progrees.toString()+" "+resources.getString(R.string.seconds))
        }

        seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                // Converts a bar position into seconds: positions 0 to 10 are used as they are, 11
                // to 15 step by 10 up to 60, and 16 to 19 step by 30 up to 180, e.g. position 17
                // gives 120. progrees and the label change on every update, including ones not
                // made by the user.
                override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                if(prog == 0){
                    label.setText(prog.toString()+" "+resources.getString(R.string.seconds))
                    progrees = prog
                } else if(prog == 1) {
                    label.setText(prog.toString()+" "+resources.getString(R.string.second))
                    progrees = prog
                } else if(prog >= 2 && prog <= 10) {
                    label.setText(prog.toString()+" "+resources.getString(R.string.seconds))
                    progrees = prog
                } else if(prog == 11) {
                    label.setText("20"+" "+resources.getString(R.string.seconds))
                    progrees = 20
                } else if(prog == 12) {
                    label.setText("30"+" "+resources.getString(R.string.seconds))
                    progrees = 30
                } else if(prog == 13) {
                    label.setText("40"+" "+resources.getString(R.string.seconds))
                    progrees = 40
                }  else if(prog == 14) {
                    label.setText("50"+" "+resources.getString(R.string.seconds))
                    progrees = 50
                }   else if(prog == 15) {
                    label.setText("60"+" "+resources.getString(R.string.seconds))
                    progrees = 60
                }   else if(prog == 16) {
                    label.setText("90"+" "+resources.getString(R.string.seconds))
                    progrees = 90
                }  else if(prog == 17) {
                    label.setText("120"+" "+resources.getString(R.string.seconds))
                    progrees = 120
                }  else if(prog == 18) {
                    label.setText("150"+" "+resources.getString(R.string.seconds))
                    progrees = 150
                }  else if(prog == 19) {
                    label.setText("180"+" "+resources.getString(R.string.seconds))
                    progrees = 180
                } else {
                    label.setText(prog.toString()+" "+resources.getString(R.string.seconds))
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })




    }

    override fun onPause() {
        super.onPause()
        // Nothing is written when no delay was loaded, and msettings?.put does nothing when the
        // shared settings are gone. For umV3 the seconds go back as milliseconds, e.g. 90 becomes
        // 90000.
        if(progrees != null){
            if(mlocktype.equals("umV3")) {
            var tmp = msettings?.put(LockSetting.RELAY_2_TIME_DELAY, progrees!! * 1000)
            } else {
                var tmp = msettings?.put(LockSetting.RELAY_2_TIME_DELAY, progrees!!)
            }
        }
    }

    /**
     * Only delegates to the base class; the setting was already saved in onPause, which runs
     * before this.
     */
    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
