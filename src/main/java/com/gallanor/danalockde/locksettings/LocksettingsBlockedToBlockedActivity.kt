/*
 * Shows the BLOCKED_TO_BLOCKED lock setting as a switch and writes the switch state back into the
 * settings map reached through LocksettingsActivity.msettings. onCreate reads the entry, where 0
 * means off and any other value means on. onPause stores 0 or 1, so the map is updated each time
 * this screen leaves the foreground. The map belongs to LocksettingsActivity and is shared with
 * the screens that use it.
 */
package com.gallanor.danalockde.locksettings

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.R

class LocksettingsBlockedToBlockedActivity : AppCompatActivity() {

    /**
     * Entry read in onCreate; it stays null when the map or the entry is missing.
     */
    var mvalue           : Int? = null
    var mswitch          : Switch? = null
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsblockedtoblocked)

        if("gerdalock" != "gerdalock")
        {
            val typeFace : Typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            val locksettings_blockedtoblockedappbar_header = findViewById<TextView>(R.id.locksettings_blockedtoblocked_header)
            locksettings_blockedtoblockedappbar_header.setTypeface(typeFace)
        }

        val btn_back_locksettings_blockedtoblocked = findViewById<ImageButton>(R.id.btn_back_locksettings_blockedtoblocked)
        btn_back_locksettings_blockedtoblocked.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        mswitch               = findViewById(R.id.locksettings_blockedtoblocked_switch)

        // Either early return leaves the switch at its layout default. onPause still writes that
        // default into the map if the map exists.
        if(LocksettingsActivity.msettings == null) return
        mvalue = LocksettingsActivity.msettings!!.get(LockSetting.BLOCKED_TO_BLOCKED)
        if(mvalue == null) return
        if(mvalue == 0) {
            mswitch?.setChecked(false)
        }
        else {
            mswitch?.setChecked(true)
        }
    }

    override fun onPause()
    {
        super.onPause()

        // Runs on every pause, even when the switch was never touched. When msettings is null, the
        // ?. calls skip the write entirely.
        if(mswitch != null && !mswitch!!.isChecked)
        {
            LocksettingsActivity.msettings?.put(LockSetting.BLOCKED_TO_BLOCKED, 0)
        }
        else
        {
            LocksettingsActivity.msettings?.put(LockSetting.BLOCKED_TO_BLOCKED, 1)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
