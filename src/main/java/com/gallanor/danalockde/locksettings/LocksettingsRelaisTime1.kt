/*
 * Lets the user pick how long relay 1 stays active, then writes the choice back into the shared
 * settings map. The screen reads LocksettingsActivity.msettings and mlocktype, which must be
 * filled before it starts. It converts the stored value to seconds, places the seek bar on one of
 * 20 steps and shows a label. It keeps the current choice in progrees until onPause saves it.
 * Locks of type "umV3" store milliseconds, with Int.MAX_VALUE meaning permanent; other types store
 * plain seconds.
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

class LocksettingsRelaisTime1 : AppCompatActivity() {
    
    /**
     * Current choice in seconds, where 0 means permanent. It stays null when no setting could be
     * read, and onPause then writes nothing.
     */
    var progrees: Int? = null
    var seekbarcontrol: SeekBar? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsrelaistime1)
        
        //Typeface
        if ("gerdalock" != "gerdalock"){
            val tfr = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val view: TextView = this.findViewById(R.id.locksettings_relaistime1_header)
            view.setTypeface(tfr)
        }
        
        
        val backbtn = this.findViewById(R.id.btn_back_locksettings_relaistime1) as (ImageButton)
        backbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        
        seekbarcontrol = findViewById(R.id.locksettings_relaistime1_seekBar) as (SeekBar)
        
        // Without the shared settings map there is nothing to show or save, so the back button
        // works but the seek bar is left without a listener.
        if (LocksettingsActivity.msettings == null) return

        
        if (LocksettingsActivity.mlocktype == "umV3") {
            progrees = LocksettingsActivity.msettings?.get(LockSetting.RELAY_1_TIME_ACTIVE)
            if (progrees != null) {
                // stored in milliseconds; Int.MAX_VALUE means permanent
                val seconds = (progrees!! / 1000)
                // Int.MAX_VALUE is 2147483647, which integer division turns into 2147483, so this
                // seconds value marks the permanent setting and becomes 0.
                if (seconds == 2147483) {
                    progrees = 0
                } else {
                    progrees = seconds
                }
            }
        } else {
            progrees = LocksettingsActivity.msettings?.get(LockSetting.RELAY_1_TIME_ACTIVE)
        }
        
        if (progrees == null) return
        
        println("DEBUG "+progrees)
        
        // Steps 0 to 10 are single seconds and steps 11 to 19 stand for 20, 30, 40, 50, 60, 90,
        // 120, 150 and 180 seconds.
        seekbarcontrol?.setMax(19)

        // Rounds a stored value up to the step that covers it. For example, 45 falls in 41..50 and
        // lands on step 14, which stands for 50 seconds. A value outside 0..180 matches no branch,
        // and the bar keeps its default position.
        if (0 <= progrees!! && 10 >= progrees!!){
            seekbarcontrol?.setProgress(progrees!!)
        } else if (11 <= progrees!! && 20 >= progrees!!){
            seekbarcontrol?.setProgress(11)
        } else if (21 <= progrees!! && 30 >= progrees!!){
            seekbarcontrol?.setProgress(12)
        } else if (31 <= progrees!! && 40 >= progrees!!){
            seekbarcontrol?.setProgress(13)
        } else if (41 <= progrees!! && 50 >= progrees!!){
            seekbarcontrol?.setProgress(14)
        } else if (51 <= progrees!! && 60 >= progrees!!){
            seekbarcontrol?.setProgress(15)
        } else if (61 <= progrees!! && 90 >= progrees!!){
            seekbarcontrol?.setProgress(16)
        } else if (91 <= progrees!! && 120 >= progrees!!){
            seekbarcontrol?.setProgress(17)
        } else if (121 <= progrees!! && 150 >= progrees!!){
            seekbarcontrol?.setProgress(18)
        } else if (151 <= progrees!! && 180 >= progrees!!){
            seekbarcontrol?.setProgress(19)
        } 
        
        var label = this@LocksettingsRelaisTime1.findViewById(R.id.locksettings_relaistime1_value) as (TextView)
        
        
        // The label shows the exact stored value, such as 45 seconds, not the rounded step.
        // progrees keeps that value until the user moves the bar.
        if (progrees == 0) {
            label.text = this@LocksettingsRelaisTime1.resources.getString(R.string.permanent)
        } else if (progrees == 1) {
            label.text = progrees.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.second)
        } else {
            label.text = progrees.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
        }
        
        if (seekbarcontrol != null) {
            // The listener is attached after the initial setProgress call, so placing the bar does
            // not overwrite progrees with the rounded step value.
            seekbarcontrol!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                
                // Turns a step back into seconds, updates the label and stores the seconds in
                // progrees. For example, step 16 gives 90 seconds.
                override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                    if (prog == 0) {
                        label.text = this@LocksettingsRelaisTime1.resources.getString(R.string.permanent)
                        progrees = prog
                    } else if (prog == 1) {
                        label.text = prog.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.second)
                        progrees = prog
                    } else if (2 <= prog && 10 >= prog){
                        label.text = prog.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = prog
                    } else if (prog == 11){
                        label.text = 20.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 20
                    } else if (prog == 12){
                        label.text = 30.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 30
                    } else if (prog == 13){
                        label.text = 40.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 40
                    } else if (prog == 14){
                        label.text = 50.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 50
                    } else if (prog == 15){
                        label.text = 60.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 60
                    } else if (prog == 16){
                        label.text = 90.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 90
                    } else if (prog == 17){
                        label.text = 120.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 120
                    } else if (prog == 18) {
                        label.text = 150.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 150
                    } else if (prog == 19) {
                        label.text = 180.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                        progrees = 180
                    } else {
                        label.text = prog.toString() + " " + this@LocksettingsRelaisTime1.resources.getString(R.string.seconds)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })
        }
    }
    
    /**
     * Saving in onPause means the choice is stored both when the back button finishes the screen
     * and when the user leaves it any other way.
     */
    override fun onPause() {
        super.onPause()
        if (progrees != null){
            if (LocksettingsActivity.mlocktype == "umV3"){
                // Converts seconds back to milliseconds, so 180 becomes 180000. Permanent (0)
                // becomes Int.MAX_VALUE, which matches the conversion done when the screen loads.
                var time = progrees!! * 1000
                if (time == 0){
                    time = Int.MAX_VALUE
                }
                LocksettingsActivity.msettings?.put(LockSetting.RELAY_1_TIME_ACTIVE, time)
            } else {
                // Lock types other than "umV3" keep the value in seconds, so it is written back
                // unchanged.
                LocksettingsActivity.msettings?.put(LockSetting.RELAY_1_TIME_ACTIVE, progrees!!)
            }
        }
    }
    
    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
