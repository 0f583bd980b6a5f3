/*
 * Shows and edits a lock user's access settings in an Android screen. The settings are the key
 * refresh interval, read from shared preferences, and the access schedule mode. Lifecycle code
 * restores the interval label, and two public handlers switch the layout between permanent and
 * recurring modes. Every view is looked up by id on each call, so these methods need a content
 * view that holds all the referenced ids.
 */
package com.gallanor.danalockde.lockusers

import android.support.v7.app.AppCompatActivity
import android.widget.ImageButton
import android.widget.TextView
import com.gallanor.danalockde.R

// onStart restores the key refresh interval label from the stored temporary interval. The two
// selector handlers switch the access schedule between permanent and recurring, showing and
// enabling or hiding and disabling the date, weekday and time controls to match.
class LockusersEdituserActivity : AppCompatActivity() {

    /**
     * Holds the interval in seconds as a string, exactly as it was stored. Nothing parses it as a
     * number.
     */
    private var keyrefreshrate: String? = null
    /**
     * Stays null until one of the selector handlers runs, and then holds "PERMANENT" or
     * "RECURRING".
     */
    private  var accessschedule: String?=null

    /**
     * onStart runs every time the activity becomes visible again, not just once. Any value written
     * to the temporary interval key while the screen was hidden therefore shows up on return.
     */
    override fun onStart() {
        super.onStart()

        // Mode 0 is private access to the "myprefs" file.
        val prefs = getSharedPreferences("myprefs", 0)
        // If the key was never written, the default "86400" applies, so the label reads as 24
        // hours.
        keyrefreshrate = prefs.getString("com.gallanor.danalockde.keyintervaltemp", "86400")

        // The interval is matched by exact string equality, so a value like "900 " or "0900"
        // matches nothing. Each value is a number of seconds. For example, 900 / 60 = 15 minutes,
        // 2678400 / 86400 = 31 days, and 16070400 / 86400 = 186 days. If no branch matches, the
        // label keeps whatever text it already had.
        if (keyrefreshrate == "900") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text = resources.getString(
            R.string.interval_15min) else
            if (keyrefreshrate == "3600") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text = resources.getString(
                R.string.interval_1hour) else
                if (keyrefreshrate == "86400") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text = resources.getString(
                    R.string.interval_24hours) else
                    if (keyrefreshrate == "604800") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text = resources.getString(
                        R.string.interval_1week) else
                        if (keyrefreshrate == "2678400") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text = resources.getString(
                            R.string.interval_1month) else
                            if (keyrefreshrate == "16070400") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text = resources.getString(
                                R.string.interval_6month
                            ) else
                                if (keyrefreshrate == "31536000") findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                                    resources.getString(R.string.interval_1year)
    }


    /**
     * Only the visible state changes here. The chosen mode is kept in accessschedule and written
     * nowhere else in this class.
     */
    fun fun_LU_selector_permanent (){

            accessschedule =  "PERMANENT"

            // Only one of the three selector labels is drawn in the primary color, and the
            // time-limited label is greyed in both handlers.
            findViewById<TextView>(R.id.txt_LU_selector_permanent).setTextColor(resources.getColor(R.color.textColorPrimary))
            findViewById<TextView>(R.id.txt_LU_selector_recurring).setTextColor(resources.getColor(R.color.dana_darkgreylight))
            findViewById<TextView>(R.id.txt_LU_selector_timelimited).setTextColor(resources.getColor(R.color.dana_darkgreylight))

            // Alpha 0 only makes a view transparent, and the view still takes up its space in the
            // layout. That is why isEnabled is also cleared on every clickable control, so
            // invisible buttons cannot receive taps.
            findViewById<TextView>(R.id.btn_LU_datestart).alpha = 0.0f
            findViewById<TextView>(R.id.btn_LU_datestart).isEnabled = false
            findViewById<TextView>(R.id.btn_LU_dateend).alpha = 0.0f
            findViewById<TextView>(R.id.btn_LU_dateend).isEnabled = false

            findViewById<ImageButton>(R.id.btn_LU_monday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_monday).isEnabled = false
            // The weekday captions are only faded, not disabled, because the shown code makes only
            // the ImageButtons interactive.
            findViewById<TextView>(R.id.txt_LU_monday).alpha = 0.0f

            findViewById<ImageButton>(R.id.btn_LU_tuesday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_tuesday).isEnabled = false
            findViewById<TextView>(R.id.txt_LU_tuesday).alpha = 0.0f

            findViewById<ImageButton>(R.id.btn_LU_wednesday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_wednesday).isEnabled = false
            findViewById<TextView>(R.id.txt_LU_wednesday).alpha = 0.0f

            findViewById<ImageButton>(R.id.btn_LU_thursday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_thursday).isEnabled = false
            findViewById<TextView>(R.id.txt_LU_thursday).alpha = 0.0f

            findViewById<ImageButton>(R.id.btn_LU_friday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_friday).isEnabled = false
            findViewById<TextView>(R.id.txt_LU_friday).alpha = 0.0f

            findViewById<ImageButton>(R.id.btn_LU_saturday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_saturday).isEnabled = false
            findViewById<TextView>(R.id.txt_LU_saturday).alpha = 0.0f

            findViewById<ImageButton>(R.id.btn_LU_sunday).alpha = 0.0f
            findViewById<ImageButton>(R.id.btn_LU_sunday).isEnabled = false
            findViewById<TextView>(R.id.txt_LU_sunday).alpha = 0.0f

            // The time range controls follow the same hide-and-disable pattern as the dates and
            // weekdays. Every control changed here must be changed back in
            // fun_LU_selector_recurring, or it stays hidden after switching modes.
            findViewById<TextView>(R.id.btn_LU_timestart).alpha = 0.0f
            findViewById<TextView>(R.id.btn_LU_timestart).isEnabled = false
            findViewById<TextView>(R.id.btn_LU_timeend).alpha = 0.0f
            findViewById<TextView>(R.id.btn_LU_timeend).isEnabled = false

        }

    /**
     * This handler mirrors fun_LU_selector_permanent for the same set of views, with alpha 1 and
     * enabled set to true. A view added to one handler has to be added to the other to keep both
     * modes consistent.
     */
    fun fun_LU_selector_recurring (){

        accessschedule =  "RECURRING"

            // This swaps which label has the primary color, so the recurring label now appears
            // selected.
            findViewById<TextView>(R.id.txt_LU_selector_recurring).setTextColor(resources.getColor(R.color.textColorPrimary))
            findViewById<TextView>(R.id.txt_LU_selector_permanent).setTextColor(resources.getColor(R.color.dana_darkgreylight))
            findViewById<TextView>(R.id.txt_LU_selector_timelimited).setTextColor(resources.getColor(R.color.dana_darkgreylight))

            // Full opacity together with isEnabled set to true restores both visibility and
            // clickability.
            findViewById<TextView>(R.id.btn_LU_datestart).alpha = 1.0f
            findViewById<TextView>(R.id.btn_LU_datestart).isEnabled = true
            findViewById<TextView>(R.id.btn_LU_dateend).alpha = 1.0f
            findViewById<TextView>(R.id.btn_LU_dateend).isEnabled = true

            findViewById<ImageButton>(R.id.btn_LU_monday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_monday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_monday).alpha = 1.0f

            findViewById<ImageButton>(R.id.btn_LU_tuesday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_tuesday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_tuesday).alpha = 1.0f

            findViewById<ImageButton>(R.id.btn_LU_wednesday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_wednesday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_wednesday).alpha = 1.0f

            findViewById<ImageButton>(R.id.btn_LU_thursday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_thursday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_thursday).alpha = 1.0f

            findViewById<ImageButton>(R.id.btn_LU_friday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_friday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_friday).alpha = 1.0f

            findViewById<ImageButton>(R.id.btn_LU_saturday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_saturday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_saturday).alpha = 1.0f

            findViewById<ImageButton>(R.id.btn_LU_sunday).alpha = 1.0f
            findViewById<ImageButton>(R.id.btn_LU_sunday).isEnabled = true
            findViewById<TextView>(R.id.txt_LU_sunday).alpha = 1.0f

            // Showing the time range controls finishes the recurring layout. Dates, all seven
            // weekdays and both times are now usable together.
            findViewById<TextView>(R.id.btn_LU_timestart).alpha = 1.0f
            findViewById<TextView>(R.id.btn_LU_timestart).isEnabled = true
            findViewById<TextView>(R.id.btn_LU_timeend).alpha = 1.0f
            findViewById<TextView>(R.id.btn_LU_timeend).isEnabled = true

    }

}
