/*
 * Holds the editing screen for one lock user. Its one method, refreshUI_Group, copies the user's
 * schedule from the mlockuser field into the views. Before the method is called, the MainActivity
 * key lists must be filled and mlockuser must be set. The method picks one of three modes from the
 * user data. A start of "0" calls fun_LU_selector_permanent, an empty weekdays string calls
 * fun_LU_selector_timelimited, and anything else calls fun_LU_selector_recurring. It then fills in
 * the dates, times, the remote switch and the interval label, and in recurring mode it also sets
 * the weekday flags and icons.
 */
package com.gallanor.danalockde.lockusers

import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The fields are public mutable state that refreshUI_Group writes, so other code can read them
 * after the screen has been filled.
 */
class LockusersEdituserActivity : AppCompatActivity() {
    /**
     * Copy of mlockuser.interval, taken each time refreshUI_Group gets past its guards, so it
     * stays null until a user has been loaded.
     */
    var keyrefreshrate:String? = null
    /**
     * The lock user being edited. It must be assigned before refreshUI_Group runs, or the method
     * returns after the key lookup without touching any view.
     */
    var mlockuser:lu_activity? = null
    /**
     * The day flags are nullable and start as null. refreshUI_Group only ever sets them to true,
     * for days found in the weekdays string, and never resets them to false, so a day that is not
     * listed keeps whatever value it had before.
     */
    var monday:Boolean? = null
    var tuesday:Boolean? = null
    var wednesday:Boolean? = null
    var thursday:Boolean? = null
    var friday:Boolean? = null
    var saturday:Boolean? = null
    var sunday:Boolean? = null

    // Fills the edit screen from the selected lock user: hides the alias, notification and
    // remote widgets, sets the dates and times, selects the interval label and ticks the
    // weekday buttons.
    fun refreshUI_Group(){
        // Guard for an empty shared key list. Without it, the indexed lookup below would throw. It
        // shows a short toast and returns before any view is changed.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        // Reads the selected key id, which assumes rVkeys_selected is a valid index into rVkeys.
        // It is uppercased with the default locale so that the deviceId comparison below ignores
        // case.
        val keyid = MainActivity.rVkeys[MainActivity.rVkeys_selected].uppercase(Locale.getDefault())

        // Scans every known key for a device id matching the selected one, for example "ab12"
        // matching "AB12". No field or view is changed by this loop.
        for(v in MainActivity.mKeys)
        {
            if (v.deviceId.uppercase(Locale.getDefault()) == keyid)
            {
                if (v.type == DLKey.DLKeyType.V3) { }
            }
        }

        // Without a lock user there is nothing to show, so the method stops here. By this point
        // the key checks above have already run.
        if(mlockuser == null){
            return
        }

        // Stored before any view work, so keyrefreshrate is set even if a later view lookup or
        // number parse throws.
        keyrefreshrate = mlockuser?.interval



        //MENU
        val btn_alias = findViewById<TextView>(R.id.btn_LU_alias)
        // Alpha 0 makes a view invisible but it still takes up layout space. Where isEnabled is
        // also set to false, the view stops responding to taps. The alias label and the two
        // line-break images only get alpha, so they stay enabled.
        btn_alias.alpha = 0f
        val btn_alias_value = findViewById<EditText>(R.id.btn_LU_alias_value)
        btn_alias_value.alpha = 0f
        btn_alias_value.isEnabled = false
        val btn_notifyme = findViewById<TextView>(R.id.btn_LU_notifyme)
        btn_notifyme.isEnabled = false
        btn_notifyme.alpha = 0f
        val switch_notifyme = findViewById<Switch>(R.id.switch_LU_notifyme)
        switch_notifyme.isEnabled = false
        switch_notifyme.alpha = 0f
        val btn_notifyme_linebreak = findViewById<ImageView>(R.id.btn_LU_notifyme_linebreak)
        btn_notifyme_linebreak.alpha = 0f
        val btn_allowremote = findViewById<TextView>(R.id.btn_LU_allowremote)
        btn_allowremote.isEnabled = false
        btn_allowremote.alpha = 0f
        val switch_allowremote = findViewById<Switch>(R.id.switch_LU_allowremote)
        switch_allowremote.isEnabled = false
        switch_allowremote.alpha = 0f
        val btn_allowremote_linebreak = findViewById<ImageView>(R.id.btn_LU_allowremote_linebreak)
        btn_allowremote_linebreak.alpha = 0f

        // A start value of exactly the string "0" selects permanent mode. Here no dates or times
        // are written, only the remote switch and the interval label.
        if(mlockuser?.start == "0"){
            fun_LU_selector_permanent()
            // Only remote == 1 checks the switch. Any other value, including null, clears it. The
            // switch is hidden above but still holds this state.
            if(mlockuser?.remote == 1){
                switch_allowremote.isChecked = true
            }else{
                switch_allowremote.isChecked = false
            }

            // MLOCKUSER.INTERVAL VALUE selected sampler
            if(mlockuser?.interval == "900") {
                val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                val_interval.text = resources.getString(R.string.interval_15min)
            }else{
                if(mlockuser?.interval == "3600") {
                    val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                    val_interval.text = resources.getString(R.string.interval_1hour)
                }else{
                    if(mlockuser?.interval == "86400") {
                        val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                        val_interval.text = resources.getString(R.string.interval_24hours)
                    }else{
                        if(mlockuser?.interval == "604800") {
                            val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                            val_interval.text = resources.getString(R.string.interval_1week)
                        }else{
                            if(mlockuser?.interval == "2678400") {
                                val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                val_interval.text = resources.getString(R.string.interval_1month)
                            }else{
                                if(mlockuser?.interval == "16070400") {
                                    val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                    val_interval.text = resources.getString(R.string.interval_6month)
                                }else{
                                    if(mlockuser?.interval == "31536000") {
                                        val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                        val_interval.text = resources.getString(R.string.interval_1year)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // An empty weekdays string means a time-limited key: a single start moment and a
            // single end moment, each shown as a date and a time.
            if(mlockuser?.weekdays == ""){
                fun_LU_selector_timelimited()

                // These formatters use the device's default time zone and locale. The same instant
                // can therefore show a different clock time on devices set to different zones.
                val datetimeformat_date = SimpleDateFormat("dd.MM.yyyy")
                val datetimeformat_time = SimpleDateFormat("HH:mm")

                // start is taken as Unix seconds and multiplied by 1000 to get the milliseconds
                // that Date expects. For example, "90" becomes 90000 ms. A null or non-numeric
                // start makes Long.valueOf throw NumberFormatException.
                val date_start = Date(java.lang.Long.valueOf(mlockuser?.start) * 1000)
                val date_start_value = datetimeformat_date.format(date_start)
                var val_datestart = findViewById<TextView>(R.id.btn_LU_datestart)
                val_datestart.text = date_start_value

                // The time is read from the same Date object as the date above, so the two fields
                // always describe one instant.
                val time_start_value = datetimeformat_time.format(date_start)
                var val_timestart = findViewById<TextView>(R.id.btn_LU_timestart)
                val_timestart.text = time_start_value


                // end is converted the same way as start. No check here ensures that end is later
                // than start; the values are shown as they come.
                val date_end = Date(java.lang.Long.valueOf(mlockuser?.end) * 1000)
                val date_end_value = datetimeformat_date.format(date_end)
                var val_dateend = findViewById<TextView>(R.id.btn_LU_dateend)
                val_dateend.text = date_end_value

                val time_end_value = datetimeformat_time.format(date_end)
                var val_timeend = findViewById<TextView>(R.id.btn_LU_timeend)
                val_timeend.text = time_end_value

                // Same remote rule as in permanent mode: only the value 1 checks the switch.
                if(mlockuser?.remote == 1){
                    switch_allowremote.isChecked = true
                }else{
                    switch_allowremote.isChecked = false
                }


                // MLOCKUSER.INTERVAL VALUE selected sampler
                if(mlockuser?.interval == "900") {
                    val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                    val_interval.text = resources.getString(R.string.interval_15min)
                }else{
                    if(mlockuser?.interval == "3600") {
                        val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                        val_interval.text = resources.getString(R.string.interval_1hour)
                    }else{
                        if(mlockuser?.interval == "86400") {
                            val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                            val_interval.text = resources.getString(R.string.interval_24hours)
                        }else{
                            if(mlockuser?.interval == "604800") {
                                val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                val_interval.text = resources.getString(R.string.interval_1week)
                            }else{
                                if(mlockuser?.interval == "2678400") {
                                    val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                    val_interval.text = resources.getString(R.string.interval_1month)
                                }else{
                                    if(mlockuser?.interval == "16070400") {
                                        val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                        val_interval.text = resources.getString(R.string.interval_6month)
                                    }else{
                                        if(mlockuser?.interval == "31536000") {
                                            val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                            val_interval.text = resources.getString(R.string.interval_1year)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Any non-empty weekdays string lands here, and so does a null one, because null
                // is not equal to "". The !! assertions below therefore need weekdays to be
                // non-null, or they throw.
                fun_LU_selector_recurring()

                // Each day is found by a substring search, so the order of days and any separators
                // do not matter. For example, "mon,fri" sets monday and friday and switches their
                // two icons to icon_weekday_active. Icons for days that are not listed are not
                // reset here.
                if(mlockuser?.weekdays!!.contains("mon")){
                    monday = true
                    findViewById<ImageButton>(R.id.btn_LU_monday).setImageResource(R.drawable.icon_weekday_active)
                }
                if(mlockuser?.weekdays!!.contains("tue")){
                    tuesday = true
                    findViewById<ImageButton>(R.id.btn_LU_tuesday).setImageResource(R.drawable.icon_weekday_active)
                }
                if(mlockuser?.weekdays!!.contains("wed")){
                    wednesday = true
                    findViewById<ImageButton>(R.id.btn_LU_wednesday).setImageResource(R.drawable.icon_weekday_active)
                }
                if(mlockuser?.weekdays!!.contains("thu")){
                    thursday = true
                    findViewById<ImageButton>(R.id.btn_LU_thursday).setImageResource(R.drawable.icon_weekday_active)
                }
                if(mlockuser?.weekdays!!.contains("fri")){
                    friday = true
                    findViewById<ImageButton>(R.id.btn_LU_friday).setImageResource(R.drawable.icon_weekday_active)
                }
                // This day is matched on the two-letter text "sa", while the other days use three
                // letters. Any weekdays string containing "sa" sets saturday.
                if(mlockuser?.weekdays!!.contains("sa")){
                    saturday = true
                    findViewById<ImageButton>(R.id.btn_LU_saturday).setImageResource(R.drawable.icon_weekday_active)
                }
                if(mlockuser?.weekdays!!.contains("sun")){
                    sunday = true
                    findViewById<ImageButton>(R.id.btn_LU_sunday).setImageResource(R.drawable.icon_weekday_active)
                }


                // Recurring mode shows only the calendar dates of start and end. The clock times
                // come from dailystart and dailyend instead.
                val datetimeformat_date = SimpleDateFormat("dd.MM.yyyy")

                // Uses the same seconds-to-milliseconds conversion as in the time-limited branch,
                // and it throws the same way on a null or non-numeric start or end.
                val date_start = Date(java.lang.Long.valueOf(mlockuser?.start) * 1000)
                val date_start_value = datetimeformat_date.format(date_start)
                var val_datestart = findViewById<TextView>(R.id.btn_LU_datestart)
                val_datestart.text = date_start_value

                val date_end = Date(java.lang.Long.valueOf(mlockuser?.end) * 1000)
                val date_end_value = datetimeformat_date.format(date_end)
                var val_dateend = findViewById<TextView>(R.id.btn_LU_dateend)
                val_dateend.text = date_end_value

                // dailystart and dailyend are copied into the views as raw strings, without
                // parsing or formatting. A null value clears the text.
                var val_timestart = findViewById<TextView>(R.id.btn_LU_timestart)
                val_timestart.text = mlockuser?.dailystart
                var val_timeend = findViewById<TextView>(R.id.btn_LU_timeend)
                val_timeend.text = mlockuser?.dailyend

                // Same remote rule again: remote equal to 1 checks the switch, and any other value
                // clears it.
                if(mlockuser?.remote == 1){
                    switch_allowremote.isChecked = true
                }else{
                    switch_allowremote.isChecked = false
                }


                // MLOCKUSER.INTERVAL VALUE selected sampler
                if(mlockuser?.interval == "900") {
                    val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                    val_interval.text = resources.getString(R.string.interval_15min)
                }else{
                    if(mlockuser?.interval == "3600") {
                        val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                        val_interval.text = resources.getString(R.string.interval_1hour)
                    }else{
                        if(mlockuser?.interval == "86400") {
                            val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                            val_interval.text = resources.getString(R.string.interval_24hours)
                        }else{
                            if(mlockuser?.interval == "604800") {
                                val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                val_interval.text = resources.getString(R.string.interval_1week)
                            }else{
                                if(mlockuser?.interval == "2678400") {
                                    val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                    val_interval.text = resources.getString(R.string.interval_1month)
                                }else{
                                    if(mlockuser?.interval == "16070400") {
                                        val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                        val_interval.text = resources.getString(R.string.interval_6month)
                                    }else{
                                        if(mlockuser?.interval == "31536000") {
                                            val val_interval = findViewById<TextView>(R.id.btn_LU_keyinterval_value)
                                            val_interval.text = resources.getString(R.string.interval_1year)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
