/*
 * Edits the lock's auto-lock timer and its twist assist flag, both kept in the shared
 * LocksettingsActivity.msettings store. onCreate loads the stored values into a seek bar and a
 * switch. The seek bar listener keeps progrees and the label in step. onPause writes both values
 * back, so edits are saved whenever the screen leaves the foreground. The twist assist switch
 * starts invisible and disabled, and only a quick run of taps on an image unlocks it.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.R

class LocksettingsAutoLockActivity : AppCompatActivity() {

    /**
     * Timer value in seconds; it stays null when no timer was read, and onPause then skips writing
     * the timer.
     */
    var progrees: Int? = null
    var seekbarcontrol: SeekBar? = null
    /**
     * tapCounter counts quick taps toward unlocking twist assist; tapTimeStamp holds the previous
     * tap time in milliseconds, cut to Int.
     */
    var tapCounter: Int = 0
    var tapTimeStamp: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsautolock)

        // The gerdalock flavor keeps its default header font.
        if (BuildConfig.FLAVOR != "gerdalock") {
            val applicationContext = applicationContext
            val typefaceTitle = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val TitleLocksettings = findViewById<TextView>(R.id.locksettings_autolock_header) as TextView
            TitleLocksettings.typeface = typefaceTitle
        }

        var backButton : ImageButton = findViewById<ImageButton>(R.id.btn_back_locksettings_al)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // The twist assist switch stays hidden and disabled until unlocked by tapping the image
        var twistAssist: Switch = findViewById<Switch>(R.id.switch_twistassist)
        // Alpha 0 keeps the switch in the layout but invisible; both changes are undone together
        // on unlock.
        twistAssist.isEnabled = false
        twistAssist = findViewById<Switch>(R.id.switch_twistassist)
        twistAssist.alpha = 0.0.toFloat()

        var  hiddenImage : ImageView = findViewById(R.id.imageView9) as ImageView
        hiddenImage.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                hiddenTwistAssistClick()
            }
        })

        seekbarcontrol = findViewById<SeekBar>(R.id.locksettings_autolock_seekBar) as SeekBar

        // Without settings the listener is never attached, and onPause's safe calls write nothing.
        if(LocksettingsActivity.msettings == null){
            return
        }

       progrees = LocksettingsActivity.msettings!!.get(LockSetting.AUTO_LOCK_TIMER)
        // A missing timer skips the seek bar setup below, so the twist assist switch is restored
        // here before returning.
        if(progrees == null){
            if(LocksettingsActivity.msettings!!.get(LockSetting.TWIST_ASSIST) == 1){
                twistAssist.isChecked = true
            }
            return
        }

        if(seekbarcontrol != null) {
            // The range is 0 to 120 seconds, and 0 means auto-lock is off.
            seekbarcontrol!!.max = 120
        }
        if(null != seekbarcontrol) {
            seekbarcontrol!!.progress = progrees!! //in seconds!
        }



        val autolocktiming = findViewById<TextView>(R.id.locksettings_autolock_value)
        // Label examples: 0 shows "off", 1 shows "1 second" and 45 shows "45 seconds".
        if (progrees == 0) {
            autolocktiming.text = resources.getString(R.string.off)
        }else if (progrees == 1) {
            autolocktiming.text = progrees.toString() + " " + resources.getString(R.string.second)
        } else {
            autolocktiming.text = progrees.toString() + " " + resources.getString(R.string.seconds)
        }
        seekbarcontrol?.setOnSeekBarChangeListener( object:  SeekBar.OnSeekBarChangeListener{
            override  fun onProgressChanged(seekBar : SeekBar,prog : Int, fromUser : Boolean) {
                // Every change, from the user or from code, updates progrees, and onPause then
                // saves it.
                progrees = prog
                if (prog == 0) {
                    autolocktiming.text = resources.getString(R.string.off)
                }else if (prog == 1) {
                    autolocktiming.text = prog.toString() + " " + resources.getString(R.string.second)
                } else {
                    autolocktiming.text = prog.toString() + " " + resources.getString(R.string.seconds)
                }
            }
            override fun onStartTrackingTouch(seekBar : SeekBar) {}
            override fun onStopTrackingTouch( seekBar : SeekBar){}
        });


        if(LocksettingsActivity.msettings != null && LocksettingsActivity.msettings!!.get(LockSetting.TWIST_ASSIST) != null){
            val twistassit = LocksettingsActivity.msettings!!.get(LockSetting.TWIST_ASSIST)
            // Only a stored 1 checks the switch; any other value leaves it as the layout set it.
            if(twistassit != null && twistassit == 1){
                val twisternable = findViewById<Switch>(R.id.switch_twistassist) as Switch
                twisternable.isChecked = true
            }
        }
    }

    override fun onPause() {
        super.onPause()

        if (progrees != null) {
            LocksettingsActivity.msettings?.put(LockSetting.AUTO_LOCK_TIMER, progrees!!)
        }
        val twistassit = findViewById<Switch>(R.id.switch_twistassist) as Switch
        // A checked switch is written as 1 and an unchecked one as 0, on every pause.
        if(  twistassit.isChecked ) {

            LocksettingsActivity.msettings?.put(LockSetting.TWIST_ASSIST, 1)
        }else{
            LocksettingsActivity.msettings?.put(LockSetting.TWIST_ASSIST, 0)
        }

    }

    fun  hiddenTwistAssistClick(){
        var twistassist = findViewById<Switch>(R.id.switch_twistassist) as Switch
        // Once the switch is unlocked, further taps are ignored.
        if(   twistassist.isEnabled ){
            return
        }
        var timediff = System.currentTimeMillis().toInt() - tapTimeStamp
        // A tap within 2000 ms of the previous one extends the run; a slower tap resets the count
        // and starts a new run.
        if (timediff <= 2000){
            tapTimeStamp = System.currentTimeMillis().toInt()
            tapCounter++
            if(tapCounter == 10){
                twistassist = findViewById<Switch>(R.id.switch_twistassist) as Switch
                twistassist.isEnabled = true
                twistassist = findViewById<Switch>(R.id.switch_twistassist) as Switch
                twistassist.alpha = 1.0.toFloat()
                tapCounter = 0
            } else if (tapCounter >=3){
                val r = 10 -tapCounter
                Toast.makeText(this,r.toString(), Toast.LENGTH_SHORT).show()
            }

        }else{
            tapTimeStamp = System.currentTimeMillis().toInt()
            tapCounter = 0
        }

    }


    /**
     * onStop and onDestroy only delegate to the superclass; saving happens in onPause.
     */
    override fun onStop(){
        super.onStop()
    }

    override fun onDestroy () {
        super.onDestroy()
    }

}
