/*
 * Lets the user choose the brake-and-go-back value, from 0 to 20, on a seek bar during lock
 * installation, and shows it as off, one second or a number of seconds. The value is read from and
 * written back to the settings map held in InstallLock3Activity's companion, so that map must be
 * filled before this screen opens. onPause stores the current value, and the continue button opens
 * InstallLock5V3Activity.
 */
package com.gallanor.danalockde.installlock

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R

class InstallLock4V3Activity : AppCompatActivity() {
    /**
     * Holds the chosen value. It stays null when there is no shared settings map or no stored
     * value, and then onPause writes nothing.
     */
    var progrees:Int? = null
    var seekbarcontrol:SeekBar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock4_v3)

        if ("gerdalock" != "gerdalock") {
            val tf = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            (findViewById(R.id.installlock4_v3_header) as TextView).typeface = tf
        }
        val backbuttoninstall4 = findViewById(R.id.btn_back_installlock4_v3) as ImageButton
        backbuttoninstall4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val continuebuttoninstall4 = findViewById(R.id.btn_continue_installlock4_v3) as Button
        continuebuttoninstall4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@InstallLock4V3Activity, InstallLock5V3Activity::class.java)
                startActivity(intent)
            }
        })
        seekbarcontrol = findViewById(R.id.installlock4_v3_seekBar) as SeekBar
        // Returning early leaves the seek bar at its layout defaults and with no listener, so the
        // label never changes.
        if (InstallLock3Activity.Companion.msettingsinstallation==null)
            return
        progrees = InstallLock3Activity.Companion.msettingsinstallation!!.get(LockSetting.BRAKE_AND_GO_BACK)
        if (progrees==null)
            return
        // Sets the range to 0 to 20. A stored value above 20 is clamped to the max by the seek
        // bar.
        seekbarcontrol?.max = 20
        seekbarcontrol?.progress = progrees!!

        val label = findViewById(R.id.installlock4_v3_value) as TextView
        // Only exactly 1 uses the singular word: 1 shows "1 second" and 5 shows "5 seconds".
        when {
            progrees == 0 -> label.text = resources.getString(R.string.off)
            progrees == 1 -> label.text = progrees.toString() + " " + resources.getString(R.string.second)
            else -> label.text = progrees.toString() + " " + resources.getString(R.string.seconds)
        }
        seekbarcontrol?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, prog: Int, fromUser: Boolean) {
                // Every change, whether from the user or from code, updates progrees, which
                // onPause saves later.
                progrees = prog
                when {
                    prog == 0 -> label.text = resources.getString(R.string.off)
                    prog == 1 -> label.text = prog.toString() + " " + resources.getString(R.string.second)
                    else -> label.text = prog.toString() + " " + resources.getString(R.string.seconds)
                }
            }
        })
    }
    override fun onStart() {
        super.onStart()
        // When MainActivity's flag is set, this screen closes as soon as it starts again, so the
        // install screens leave the back stack.
        if (MainActivity.Companion.finishInstallActivities) {
            finish()
        }
    }
    override fun onPause() {
        super.onPause()
        // Saving in onPause keeps the value whether the user leaves with the back button or moves
        // on with continue.
        if (progrees != null && InstallLock3Activity.Companion.msettingsinstallation != null) {
            InstallLock3Activity.Companion.msettingsinstallation!!.put(LockSetting.BRAKE_AND_GO_BACK, progrees!!)
        }
    }

}
