/*
 * Lets the user pick the lock's speed setting from five levels stored in the shared msettings of
 * LocksettingsActivity. onCreate reads the stored value into progrees and sets a five-position
 * seek bar and label to match. It then installs a listener that turns each position back into a
 * stored value, and onPause writes progrees back into msettings.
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
import com.gallanor.danalockde.locksettings.LocksettingsActivity.Companion.msettings

class LocksettingsSpeedActivity: AppCompatActivity() {
    var seekbarcontrol: SeekBar? = null
    /**
     * Speed on the stored scale of 1 to 5, not the bar position; it stays null when no setting is
     * present, so onPause writes nothing.
     */
    var progrees:Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsspeed)

        if("gerdalock" != "gerdalock") {
            var type = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            var txt_header = findViewById<TextView>(R.id.locksettings_speed_header)
            txt_header.setTypeface(type)
        }

        var btnback = findViewById<ImageButton>(R.id.btn_back_locksettings_speed)
        btnback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        seekbarcontrol = findViewById<SeekBar>(R.id.locksettings_speed_seekBar)
        // Returning early leaves the bar without a maximum or listener, so no change can be made.
        if(msettings == null) return
        progrees = msettings!!.get(LockSetting.SPEED)
        if(progrees == null) return
        // stored speed values 1-5 map to seekbar positions 0-4
        seekbarcontrol?.setMax(4)

        val label = findViewById<TextView>(R.id.locksettings_speed_value)
        // Any value other than 1 to 4, such as 5 or 7, falls to the last branch and shows the
        // fastest position; the value itself stays in progrees and is written back unless the bar
        // is moved.
        if(progrees != null && progrees == 1) {
            seekbarcontrol?.setProgress(0)
            label.setText(resources.getString(R.string.speedslowestplus))
        } else if(progrees != null && progrees == 2) {
            seekbarcontrol?.setProgress(1)
            label.setText(resources.getString(R.string.speedslow))
        } else if(progrees != null && progrees == 3) {
            seekbarcontrol?.setProgress(2)
            label.setText(resources.getString(R.string.speednormal))
        } else if(progrees != null && progrees == 4) {
            seekbarcontrol?.setProgress(3)
            label.setText(resources.getString(R.string.speedfast))
        } else {
            seekbarcontrol?.setProgress(4)
            label.setText(resources.getString(R.string.speedfastestplus))
        }

        seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Maps a position to a stored value by adding one, e.g. position 2 gives 3; any
            // position above 3 gives 5.
            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                if(prog == 0){
                    label.setText(resources.getString(R.string.speedslowestplus))
                    progrees = 1
                } else if(prog == 1) {
                    label.setText(resources.getString(R.string.speedslow))
                    progrees = 2
                } else if(prog == 2) {
                    label.setText(resources.getString(R.string.speednormal))
                    progrees = 3
                } else if(prog == 3) {
                    label.setText(resources.getString(R.string.speedfast))
                    progrees = 4
                } else {
                    label.setText(resources.getString(R.string.speedfastestplus))
                    progrees = 5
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
        // msettings?.put does nothing when the shared settings are gone; the value is written on
        // the 1 to 5 scale with no scaling.
        if(progrees != null){
            var tmp = msettings?.put(LockSetting.SPEED, progrees!!)
        }
    }

    /**
     * Only delegates to the base class; saving already happened in onPause.
     */
    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
