/*
 * Drives the user-edit screen's access-schedule section by looking views up by id and setting
 * their alpha and enabled state directly, remembering the chosen mode in two fields.
 * fun_LU_selector_timelimited records the time-limited schedule, shows the date and time controls
 * and hides the weekday toggles. fun_isAdmin records admin status and hides every schedule
 * control, including the mode selectors. Neither method restores what the other changed, so the
 * visible state reflects whichever ran last: calling fun_LU_selector_timelimited after fun_isAdmin
 * shows the date and time controls again while the selectors stay hidden. Each view is looked up
 * again on every call, and the non-null casts throw if the current layout lacks an id or uses
 * another view type.
 */
package com.gallanor.danalockde.lockusers

import android.support.v7.app.AppCompatActivity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.gallanor.danalockde.R

class LockusersEdituserActivity : AppCompatActivity() {
    /**
     * Name of the selected schedule mode as a plain string; null until a selector method runs, and
     * the only value assigned here is "TIMELIMITED".
     */
    private var accessschedule: String? = null
    /**
     * Starts false and only fun_isAdmin changes it; nothing here sets it back to false.
     */
    private var isAdmin = false

    // Selects the time-limited schedule: highlights its label, shows and enables the date
    // and time controls and hides and disables the weekday buttons.
    fun fun_LU_selector_timelimited() {
        // Recorded before any view lookup, so the mode is stored even if a later cast throws.
        accessschedule = "TIMELIMITED"

        val txt_LU_selector_timelimited = findViewById(R.id.txt_LU_selector_timelimited) as TextView
        // The chosen label gets the primary colour and the other two get the grey one, so exactly
        // one of the three labels looks selected after this call.
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.textColorPrimary))

        val txt_LU_selector_permanent = findViewById(R.id.txt_LU_selector_permanent) as TextView
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        val txt_LU_selector_recurring = findViewById(R.id.txt_LU_selector_recurring) as TextView
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        // The date controls are typed as TextView but act as buttons; alpha 1 with enabled true
        // makes them both visible and tappable.
        val btn_LU_datestart = findViewById(R.id.btn_LU_datestart) as TextView
        btn_LU_datestart.alpha = 1.0f
        btn_LU_datestart.isEnabled = true

        val btn_LU_dateend = findViewById(R.id.btn_LU_dateend) as TextView
        btn_LU_dateend.alpha = 1.0f
        btn_LU_dateend.isEnabled = true

        // Alpha 0 only makes a view invisible, and it still takes up layout space, so isEnabled
        // false is what actually stops taps on the hidden toggle.
        val btn_LU_monday = findViewById(R.id.btn_LU_monday) as ImageButton
        btn_LU_monday.alpha = 0.0f
        btn_LU_monday.isEnabled = false
        // Day labels only get alpha 0 because they are plain text; no enabled state is set on
        // them.
        val textView_LU_monday = findViewById(R.id.txt_LU_monday) as TextView
        textView_LU_monday.alpha = 0.0f

        val btn_LU_tuesday = findViewById(R.id.btn_LU_tuesday) as ImageButton
        btn_LU_tuesday.alpha = 0.0f
        btn_LU_tuesday.isEnabled = false
        val textView_LU_tuesday = findViewById(R.id.txt_LU_tuesday) as TextView
        textView_LU_tuesday.alpha = 0.0f

        val btn_LU_wednesday = findViewById(R.id.btn_LU_wednesday) as ImageButton
        btn_LU_wednesday.alpha = 0.0f
        btn_LU_wednesday.isEnabled = false
        val textView_LU_wednesday = findViewById(R.id.txt_LU_wednesday) as TextView
        textView_LU_wednesday.alpha = 0.0f

        val btn_LU_thursday = findViewById(R.id.btn_LU_thursday) as ImageButton
        btn_LU_thursday.alpha = 0.0f
        btn_LU_thursday.isEnabled = false
        val textView_LU_thursday = findViewById(R.id.txt_LU_thursday) as TextView
        textView_LU_thursday.alpha = 0.0f

        val btn_LU_friday = findViewById(R.id.btn_LU_friday) as ImageButton
        btn_LU_friday.alpha = 0.0f
        btn_LU_friday.isEnabled = false
        val textView_LU_friday = findViewById(R.id.txt_LU_friday) as TextView
        textView_LU_friday.alpha = 0.0f

        val btn_LU_saturday = findViewById(R.id.btn_LU_saturday) as ImageButton
        btn_LU_saturday.alpha = 0.0f
        btn_LU_saturday.isEnabled = false
        val textView_LU_saturday = findViewById(R.id.txt_LU_saturday) as TextView
        textView_LU_saturday.alpha = 0.0f

        val btn_LU_sunday = findViewById(R.id.btn_LU_sunday) as ImageButton
        btn_LU_sunday.alpha = 0.0f
        btn_LU_sunday.isEnabled = false
        val textView_LU_sunday = findViewById(R.id.txt_LU_sunday) as TextView
        textView_LU_sunday.alpha = 0.0f

        // Time controls are enabled alongside the date controls, so this mode exposes both a date
        // range and a time window.
        val btn_LU_timestart = findViewById(R.id.btn_LU_timestart) as TextView
        btn_LU_timestart.alpha = 1.0f
        btn_LU_timestart.isEnabled = true

        val btn_LU_timeend = findViewById(R.id.btn_LU_timeend) as TextView
        btn_LU_timeend.alpha = 1.0f
        btn_LU_timeend.isEnabled = true

    }

    // Marks the user as admin and hides and disables all access-schedule controls.
    fun fun_isAdmin() {
        isAdmin = true

        // Each selector button and its label is both hidden and disabled, so the schedule mode can
        // no longer be changed once the user is marked as admin.
        val btn_LU_selector_recurring = findViewById(R.id.btn_LU_selector_recurring) as ImageButton
        btn_LU_selector_recurring.alpha = 0.0f
        btn_LU_selector_recurring.isEnabled = false
        val textView_LU_selector_recurring = findViewById(R.id.txt_LU_selector_recurring) as TextView
        textView_LU_selector_recurring.alpha = 0.0f
        textView_LU_selector_recurring.isEnabled = false

        val btn_LU_selector_permanent = findViewById(R.id.btn_LU_selector_permanent) as ImageButton
        btn_LU_selector_permanent.alpha = 0.0f
        btn_LU_selector_permanent.isEnabled = false
        val textView_LU_selector_permanent = findViewById(R.id.txt_LU_selector_permanent) as TextView
        textView_LU_selector_permanent.alpha = 0.0f
        textView_LU_selector_permanent.isEnabled = false

        val btn_LU_selector_timelimited = findViewById(R.id.btn_LU_selector_timelimited) as ImageButton
        btn_LU_selector_timelimited.alpha = 0.0f
        btn_LU_selector_timelimited.isEnabled = false
        val textView_LU_selector_timelimited = findViewById(R.id.txt_LU_selector_timelimited) as TextView
        textView_LU_selector_timelimited.alpha = 0.0f
        textView_LU_selector_timelimited.isEnabled = false

        // The section header and divider have their alpha set but no enabled flag, since they
        // accept no input.
        val textView_LU_accessschedule = findViewById(R.id.txt_LU_accessschedule) as TextView
        textView_LU_accessschedule.alpha = 0.0f

        // Cast to ImageView, so the view with this id must be an ImageView in the layout or the
        // cast throws.
        val imageView_LU_accessschedule_linebreak = findViewById(R.id.txt_LU_accessschedule_linebreak) as ImageView
        imageView_LU_accessschedule_linebreak.alpha = 0.0f

        // From here the same date, weekday and time controls that fun_LU_selector_timelimited
        // touches are hidden and disabled as well, leaving nothing in the schedule section
        // interactive.
        val btn_LU_datestart = findViewById(R.id.btn_LU_datestart) as TextView
        btn_LU_datestart.alpha = 0.0f
        btn_LU_datestart.isEnabled = false

        val btn_LU_dateend = findViewById(R.id.btn_LU_dateend) as TextView
        btn_LU_dateend.alpha = 0.0f
        btn_LU_dateend.isEnabled = false

        val btn_LU_monday = findViewById(R.id.btn_LU_monday) as ImageButton
        btn_LU_monday.alpha = 0.0f
        btn_LU_monday.isEnabled = false
        val textView_LU_monday = findViewById(R.id.txt_LU_monday) as TextView
        textView_LU_monday.alpha = 0.0f

        val btn_LU_tuesday = findViewById(R.id.btn_LU_tuesday) as ImageButton
        btn_LU_tuesday.alpha = 0.0f
        btn_LU_tuesday.isEnabled = false
        val textView_LU_tuesday = findViewById(R.id.txt_LU_tuesday) as TextView
        textView_LU_tuesday.alpha = 0.0f

        val btn_LU_wednesday = findViewById(R.id.btn_LU_wednesday) as ImageButton
        btn_LU_wednesday.alpha = 0.0f
        btn_LU_wednesday.isEnabled = false
        val textView_LU_wednesday = findViewById(R.id.txt_LU_wednesday) as TextView
        textView_LU_wednesday.alpha = 0.0f

        val btn_LU_thursday = findViewById(R.id.btn_LU_thursday) as ImageButton
        btn_LU_thursday.alpha = 0.0f
        btn_LU_thursday.isEnabled = false
        val textView_LU_thursday = findViewById(R.id.txt_LU_thursday) as TextView
        textView_LU_thursday.alpha = 0.0f

        val btn_LU_friday = findViewById(R.id.btn_LU_friday) as ImageButton
        btn_LU_friday.alpha = 0.0f
        btn_LU_friday.isEnabled = false
        val textView_LU_friday = findViewById(R.id.txt_LU_friday) as TextView
        textView_LU_friday.alpha = 0.0f

        val btn_LU_saturday = findViewById(R.id.btn_LU_saturday) as ImageButton
        btn_LU_saturday.alpha = 0.0f
        btn_LU_saturday.isEnabled = false
        val textView_LU_saturday = findViewById(R.id.txt_LU_saturday) as TextView
        textView_LU_saturday.alpha = 0.0f

        val btn_LU_sunday = findViewById(R.id.btn_LU_sunday) as ImageButton
        btn_LU_sunday.alpha = 0.0f
        btn_LU_sunday.isEnabled = false
        val textView_LU_sunday = findViewById(R.id.txt_LU_sunday) as TextView
        textView_LU_sunday.alpha = 0.0f

        // The time controls are switched off last; unlike the time-limited mode, they are not
        // re-enabled here for any case.
        val btn_LU_timestart = findViewById(R.id.btn_LU_timestart) as TextView
        btn_LU_timestart.alpha = 0.0f
        btn_LU_timestart.isEnabled = false

        val btn_LU_timeend = findViewById(R.id.btn_LU_timeend) as TextView
        btn_LU_timeend.alpha = 0.0f
        btn_LU_timeend.isEnabled = false

    }
}
