/*
 * Lets the user choose how long relay 2 stays active, reading the current value from
 * LocksettingsActivity.msettings and writing the choice back when the screen pauses. onCreate
 * turns the stored value into seconds in progrees and snaps it onto one of twenty seekbar steps.
 * The listener maps each step back to seconds, and onPause saves progrees. For lock type "umV3"
 * the setting is kept in milliseconds, and Integer.MAX_VALUE is written in place of zero, which
 * the screen shows with the permanent label.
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

class LocksettingsRelaisTime2 : AppCompatActivity() {
    /**
     * Chosen time in seconds, where 0 shows the permanent label. It stays null when no setting was
     * read, and then onPause writes nothing.
     */
    var progrees: Int? = null
    var seekbarcontrol: SeekBar? = null

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsrelaistime2)
        val customfonts: Typeface
        val header: TextView

        // the custom header font is only used by other flavors than "gerdalock"
        if ("gerdalock" != "gerdalock") {
            customfonts = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            header = findViewById<View>(R.id.locksettings_relaistime2_header) as TextView
            header.typeface = customfonts
        }

        val button_back = findViewById<View>(R.id.btn_back_locksettings_relaistime2) as ImageButton
        button_back.setOnClickListener { // go back
            finish()
        }

        seekbarcontrol = findViewById<View>(R.id.locksettings_relaistime2_seekBar) as SeekBar?

        // get old value
        if (LocksettingsActivity.msettings == null) {
            // Returning here skips attaching the listener, so progrees stays null and nothing is
            // saved on pause.
            return
        }

        val value: TextView
        if (LocksettingsActivity.mlocktype == "umV3") {
            val relay2setting = LocksettingsActivity.msettings!!.get(LockSetting.RELAY_2_TIME_ACTIVE)

            if (relay2setting != null) {
                // Milliseconds become seconds by integer division, so 5000 gives 5.
                // Integer.MAX_VALUE, which onPause writes for zero, divides to 2147483 and is
                // turned back into 0 below.
                this.progrees = relay2setting / 1000
                if(this.progrees == 2147483)
                    this.progrees = 0
            }
        } else {
            this.progrees = LocksettingsActivity.msettings!!.get(LockSetting.RELAY_2_TIME_ACTIVE)
        }

        // Without a stored value the seekbar keeps its layout defaults and no listener is
        // attached.
        if (this.progrees == null) {
            return
        }

        // Steps 0 to 19 cover 0 to 10 seconds one by one, then 20 to 60 in tens, then 90 to 180 in
        // thirties.
        seekbarcontrol?.max = 19

        // A stored value snaps to the step that ends its band, so 25 seconds lands on step 12.
        // Values below 0 or above 180 leave the progress unchanged. The listener is not attached
        // yet, so progrees keeps the exact stored value unless the user moves the bar.
        if (this.progrees!! in 0..10) {
            seekbarcontrol?.progress = this.progrees!!
        } else if (this.progrees!! in 11..20) {
            seekbarcontrol?.progress = 11
        } else if (this.progrees!! in 21..30) {
            seekbarcontrol?.progress = 12
        } else if (this.progrees!! in 31..40) {
            seekbarcontrol?.progress = 13
        } else if (this.progrees!! in 41..50) {
            seekbarcontrol?.progress = 14
        } else if (this.progrees!! in 51..60) {
            seekbarcontrol?.progress = 15
        } else if (this.progrees!! in 61..90) {
            seekbarcontrol?.progress = 16
        } else if (this.progrees!! in 91..120) {
            seekbarcontrol?.progress = 17
        } else if (this.progrees!! in 121..150) {
            seekbarcontrol?.progress = 18
        } else if (this.progrees!! in 151..180) {
            seekbarcontrol?.progress = 19
        }

        // The label shows the exact stored seconds, such as "25 seconds", not the snapped step's
        // value.
        value = findViewById<View>(R.id.locksettings_relaistime2_value) as TextView
        if (this.progrees == 0)
            value.text = resources.getString(R.string.permanent)
        else if (this.progrees == 1)
            value.text = this.progrees.toString() + " " + resources.getString(R.string.second)
        else
            value.text = this.progrees.toString() + " " + resources.getString(R.string.seconds)

        seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Each step sets both the label and progrees to the step's seconds, so step 16 shows
            // and stores 90.
            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                if (prog == 0) {
                    value.text = resources.getString(R.string.permanent)
                    progrees = prog
                } else if (prog == 1) {
                    value.text = prog.toString() + " " + resources.getString(R.string.second)
                    progrees = prog
                } else if (prog in 2..10) {
                    value.text = prog.toString() + " " + resources.getString(R.string.seconds)
                    progrees = prog
                } else if (prog == 11) {
                    value.text = "20 " + resources.getString(R.string.seconds)
                    progrees = 20
                } else if (prog == 12) {
                    value.text = "30 " + resources.getString(R.string.seconds)
                    progrees = 30
                } else if (prog == 13) {
                    value.text = "40 " + resources.getString(R.string.seconds)
                    progrees = 40
                } else if (prog == 14) {
                    value.text = "50 " + resources.getString(R.string.seconds)
                    progrees = 50
                } else if (prog == 15) {
                    value.text = "60 " + resources.getString(R.string.seconds)
                    progrees = 60
                } else if (prog == 16) {
                    value.text = "90 " + resources.getString(R.string.seconds)
                    progrees = 90
                } else if (prog == 17) {
                    value.text = "120 " + resources.getString(R.string.seconds)
                    progrees = 120
                } else if (prog == 18) {
                    value.text = "150 " + resources.getString(R.string.seconds)
                    progrees = 150
                } else if (prog == 19) {
                    value.text = "180 " + resources.getString(R.string.seconds)
                    progrees = 180
                } else
                    value.text = prog.toString() + " " + resources.getString(R.string.seconds)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    override fun onPause() {
        // Saving on pause means any way of leaving the screen, including the back button's finish,
        // stores the current choice.
        super.onPause()

        if (this.progrees == null) {
            return
        }

        if (LocksettingsActivity.mlocktype == "umV3") {
            // For "umV3" the seconds are scaled back to milliseconds, so 180 becomes 180000. Zero
            // is replaced by Integer.MAX_VALUE, matching the 2147483 check in onCreate.
            var relay2setting = this.progrees!! * 1000
            if(relay2setting == 0) {
                relay2setting = Integer.MAX_VALUE
            }

            // The safe call writes nothing when msettings is null.
            LocksettingsActivity.msettings?.put(LockSetting.RELAY_2_TIME_ACTIVE, relay2setting)
        } else {
            // Other lock types store the seconds unscaled, so 0 is written as 0.
            LocksettingsActivity.msettings?.put(LockSetting.RELAY_2_TIME_ACTIVE, this.progrees!!)
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    override fun onStop() {
        super.onStop()
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
