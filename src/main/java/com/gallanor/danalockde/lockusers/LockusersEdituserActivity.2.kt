/*
 * Drives the screen for editing one lock user or group. It reads the target name and a type from
 * the launching intent, shows the name, fills the alias field from a matching shared-preferences
 * entry, and loads details through the group or the user lookup, chosen by that type. Click
 * handlers then keep in-memory state that the class reads later: seven weekday flags toggled by
 * buttons, one Calendar shared by all date and time pickers, and the alias-edited flag. The invite
 * button stores or erases the alias entry before inviting a single user, while a group is invited
 * directly. The key interval button hands the current interval to LockusersKeyIntervalActivity
 * through a temporary preference, which onCreate erases each time the screen is created.
 */
package com.gallanor.danalockde.lockusers

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.TimePicker
import com.gallanor.danalockde.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LockusersEdituserActivity : AppCompatActivity() {

    /**
     * Stays null unless a stored alias entry matches the selected user; when several entries
     * match, the last one met while iterating the preferences wins.
     */
    private var useralias: String? = null
    /**
     * True only when the intent type is exactly "GROUP". The invite button reads it to choose
     * between the group invite and the alias-plus-guest invite.
     */
    var isGroup: Boolean = false

    /**
     * The weekday flags are nullable, but onCreate sets all seven to false before any weekday
     * listener is attached. This matters because a toggle tests "== false": a null flag would take
     * the else branch, so the first tap would only set it to false instead of activating the day.
     */
    var monday: Boolean? = null
    var tuesday: Boolean? = null
    var wednesday: Boolean?= null
    var thursday: Boolean?= null
    var friday: Boolean?= null
    var saturday: Boolean?= null
    var sunday: Boolean?= null


/**
 * The order of steps matters. The temporary interval key is erased first, the alias and details
 * are loaded before the listeners exist, the weekday flags are reset before their toggles are
 * wired, and the permanent selector handler runs last so the screen opens as if that option had
 * been tapped.
 */
override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_lockusersedituser)

    // Set the header font type - only for builds other than gerdalock
    if ("gerdalock" != "gerdalock") {
        val typeface: Typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
        val text: TextView = findViewById(R.id.lockusersedituser_header)
        text.typeface = typeface
    }

    // Clean up any keyrefreshrate that is still stored temporarily
    val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
    // Removing the temporary interval key here means a value left by an earlier visit is never
    // mistaken for this user's. commit writes synchronously, so the key is gone before the rest of
    // onCreate runs.
    var editorErase = sharedPref.edit()
    editorErase.remove("com.gallanor.danalockde.keyintervaltemp").commit()

    // Click on back button to leave this screen
    val button_back: ImageButton = findViewById(R.id.btn_back_lockusersedituser)
    button_back.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }
    })

    // Get intent data from the selected guest
    val actionType = intent.getStringExtra("type")
    val selecteduser = intent.getStringExtra("name")
    // show the selecteduser
    val usernamevaluetext: TextView = findViewById(R.id.btn_LU_username_value)
    usernamevaluetext.text = selecteduser

    // this screen should show a useralias (if available)
    for (i in sharedPref.getAll()) {
        // Alias is identified with the selected user
        if (i.key.contains("UserAlias_")) {
            // Alias keys are matched by stripping the full prefix and comparing the rest with the
            // user name in stored form. For example, "user.one" becomes "user%2Eone", then
            // "USER%2EONE". That equals a key ending in "UserAlias_USER%2EONE". The invite handler
            // writes keys with the same encoding, so lookup and storage agree.
            var preferenceToCompare = i.key
            preferenceToCompare = preferenceToCompare.replace("com.gallanor.danalockde.UserAlias_", "")
            var selectedusertosearch = selecteduser.replace(".", "%2E")
            selectedusertosearch = selectedusertosearch.toUpperCase()
            if (selectedusertosearch == preferenceToCompare) {
                // show the alias in the edit-box
                useralias = i.value.toString()
                val aliasvaluetext: EditText = findViewById(R.id.btn_LU_alias_value)
                aliasvaluetext.setText(i.value.toString())
            }
        }
    }

    // get the details of this selecteduser
    if (actionType == "GROUP") {
        // isGroup must be set before the invite listener below can be clicked, because that
        // listener consults it on every click.
        isGroup = true
        getgroupinfo(selecteduser)
    } else {
        getuserinfo(selecteduser)
    }

    // Once the alias field gets the focus, the alias is treated as changed
    val aliasvalueedit: EditText = findViewById(R.id.btn_LU_alias_value)
    // Both gaining and losing focus set the flag. Merely tapping into the field without typing is
    // therefore enough to make the next invite rewrite or erase the alias entry.
    aliasvalueedit.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        aliaswaschanged = true
    }

    // Handle the invite button
    val button_invite: ImageButton = findViewById(R.id.btn_LU_invite)
    button_invite.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            // Groups skip alias handling entirely and go straight to the group invite.
            if (isGroup) {
                invitegroup(selecteduser)
            } else {
                if (aliaswaschanged) {
                    // Prepare the preferencesname in order to be able to store and fetch the user with the same format
                    var preferencesname = selecteduser.replace(".", "%2E")

                    // An empty alias removes the stored one, otherwise the entered alias is stored
                    if (findViewById<EditText>(R.id.btn_LU_alias_value).text.toString() == "") {
                        // An empty field erases the entry instead of storing an empty alias, so
                        // the lookup in onCreate finds nothing and leaves the field blank.
                        var editorErase = sharedPref.edit()
                        editorErase = editorErase.remove("com.gallanor.danalockde.UserAlias_" + preferencesname.toUpperCase())
                        editorErase.commit()
                    } else {
                        // A non-empty field overwrites any existing entry for the same encoded
                        // key.
                        var editor = sharedPref.edit()
                        editor = editor.putString("com.gallanor.danalockde.UserAlias_" + preferencesname.toUpperCase(), findViewById<EditText>(R.id.btn_LU_alias_value).text.toString())
                        editor.commit()
                    }
                    // Runs after the preference commit and receives the raw name, not the encoded
                    // one.
                    storeorremovealias(selecteduser)
                }
                // The guest invite runs on every click, whether or not the alias was touched.
                inviteguest(selecteduser)
            }
        }
    })

    // Handle the "PERMANENT" button
    val button_permanent: ImageButton = findViewById(R.id.btn_LU_selector_permanent)
    // The image and its label call the same handler, so the whole row responds to taps.
    button_permanent.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            fun_LU_selector_permanent()
        }
    })
    // Label twin of the permanent button.
    val text_permanent: TextView = findViewById(R.id.txt_LU_selector_permanent)
    text_permanent.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            fun_LU_selector_permanent()
        }
    })

    // Handle the "RECURRING" button
    val button_recurring: ImageButton = findViewById(R.id.btn_LU_selector_recurring)
    // Image and label share one handler here as well.
    button_recurring.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            fun_LU_selector_recurring()
        }
    })
    val text_recurring: TextView = findViewById(R.id.txt_LU_selector_recurring)
    text_recurring.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            fun_LU_selector_recurring()
        }
    })

    // Handle the "TIME LIMITED" button
    val button_timelimited: ImageButton = findViewById(R.id.btn_LU_selector_timelimited)
    // Same pairing for the time-limited option.
    button_timelimited.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            fun_LU_selector_timelimited()
        }
    })
    val text_timelimited: TextView = findViewById(R.id.txt_LU_selector_timelimited)
    text_timelimited.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            fun_LU_selector_timelimited()
        }
    })

    // All weekdays start inactive
    // True = weekday is active / False = weekday is inactive
    monday = false
    tuesday = false
    wednesday = false
    thursday = false
    friday = false
    saturday = false
    sunday = false

    // Handle the weekday buttons
    val button_monday: ImageButton = findViewById(R.id.btn_LU_monday)
    // Each weekday button flips its flag and swaps the icon so the picture always matches the
    // flag. The six buttons below repeat this pattern for their own day.
    button_monday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (monday == false) {
                monday = true
                val button_monday: ImageButton = findViewById(R.id.btn_LU_monday)
                button_monday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                monday = false
                val button_monday: ImageButton = findViewById(R.id.btn_LU_monday)
                button_monday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Toggles the tuesday flag and icon.
    val button_tuesday: ImageButton = findViewById(R.id.btn_LU_tuesday)
    button_tuesday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (tuesday == false) {
                tuesday = true
                val button_tuesday: ImageButton = findViewById(R.id.btn_LU_tuesday)
                button_tuesday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                tuesday = false
                val button_tuesday: ImageButton = findViewById(R.id.btn_LU_tuesday)
                button_tuesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Toggles the wednesday flag and icon.
    val button_wednesday: ImageButton = findViewById(R.id.btn_LU_wednesday)
    button_wednesday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (wednesday == false) {
                wednesday = true
                val button_wednesday: ImageButton = findViewById(R.id.btn_LU_wednesday)
                button_wednesday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                wednesday = false
                val button_wednesday: ImageButton = findViewById(R.id.btn_LU_wednesday)
                button_wednesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Toggles the thursday flag and icon.
    val button_thursday: ImageButton = findViewById(R.id.btn_LU_thursday)
    button_thursday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (thursday == false) {
                thursday = true
                val button_thursday: ImageButton = findViewById(R.id.btn_LU_thursday)
                button_thursday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                thursday = false
                val button_thursday: ImageButton = findViewById(R.id.btn_LU_thursday)
                button_thursday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Toggles the friday flag and icon.
    val button_friday: ImageButton = findViewById(R.id.btn_LU_friday)
    button_friday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (friday == false) {
                friday = true
                val button_friday: ImageButton = findViewById(R.id.btn_LU_friday)
                button_friday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                friday = false
                val button_friday: ImageButton = findViewById(R.id.btn_LU_friday)
                button_friday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Toggles the saturday flag and icon.
    val button_saturday: ImageButton = findViewById(R.id.btn_LU_saturday)
    button_saturday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (saturday == false) {
                saturday = true
                val button_saturday: ImageButton = findViewById(R.id.btn_LU_saturday)
                button_saturday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                saturday = false
                val button_saturday: ImageButton = findViewById(R.id.btn_LU_saturday)
                button_saturday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Toggles the sunday flag and icon.
    val button_sunday: ImageButton = findViewById(R.id.btn_LU_sunday)
    button_sunday.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {

            if (sunday == false) {
                sunday = true
                val button_sunday: ImageButton = findViewById(R.id.btn_LU_sunday)
                button_sunday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                sunday = false
                val button_sunday: ImageButton = findViewById(R.id.btn_LU_sunday)
                button_sunday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
    })

    // Handle the datepicker
    val myCalendar = Calendar.getInstance()

    // All four pickers write into the single myCalendar. Choosing an end date therefore also moves
    // the value that the start date dialog opens on; only the text fields keep each choice
    // separately. monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
    val dateStartPicker = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val myFormat = "dd.MM.yyyy"
            // The pattern yields digits and dots only, for example day, month and four-digit year
            // as "dd.MM.yyyy".
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            val button_datestart: TextView = findViewById(R.id.btn_LU_datestart)
            button_datestart.text = sdf.format(myCalendar.time)
        }
    }
    // The dialog opens on whatever the shared calendar last held, which starts as the current date
    // and time.
    val button_datestart: TextView = findViewById(R.id.btn_LU_datestart)
    button_datestart.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            // datepicker
            DatePickerDialog(this@LockusersEdituserActivity, dateStartPicker, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    })

    // Writes the same calendar as the start picker; only the target text field differs.
    val dateEndPicker = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val myFormat = "dd.MM.yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            val button_dateend: TextView = findViewById(R.id.btn_LU_dateend)
            button_dateend.text = sdf.format(myCalendar.time)
        }
    }
    val button_dateend: TextView = findViewById(R.id.btn_LU_dateend)
    button_dateend.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            // datepicker
            DatePickerDialog(this@LockusersEdituserActivity, dateEndPicker, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    })

    // Setting hour and minute leaves the date fields untouched. The "HH:mm" pattern gives 24-hour
    // text, so picking 7 and 5 shows "07:05", matching the 24-hour dialog opened below.
    val timeStartPicker = object : TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hour)
            myCalendar.set(Calendar.MINUTE, minute)
            val myFormat = "HH:mm"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            val button_timestart: TextView = findViewById(R.id.btn_LU_timestart)
            button_timestart.text = sdf.format(myCalendar.time)
        }
    }
    // Opens on the calendar's last hour and minute, which another time picker may have set.
    val button_timestart: TextView = findViewById(R.id.btn_LU_timestart)
    button_timestart.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            // timepicker
            TimePickerDialog(this@LockusersEdituserActivity, timeStartPicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show()
        }
    })

    // The end time shares the calendar with the start time, exactly as the end date shares it with
    // the start date.
    val timeEndPicker = object : TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hour)
            myCalendar.set(Calendar.MINUTE, minute)
            val myFormat = "HH:mm"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            val button_timeend: TextView = findViewById(R.id.btn_LU_timeend)
            button_timeend.text = sdf.format(myCalendar.time)
        }
    }
    // Like the start time dialog, this one opens on the most recent time picked from either field.
    val button_timeend: TextView = findViewById(R.id.btn_LU_timeend)
    button_timeend.setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            // timepicker
            TimePickerDialog(this@LockusersEdituserActivity, timeEndPicker, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show()
        }
    })

    // Runs only after every selector listener is registered, giving the screen its initial
    // selection.
    fun_LU_selector_permanent()


    // Handle the keyrefreshrate Button
    val button_keyrefreshrate: TextView = findViewById(R.id.btn_LU_keyinterval)
    button_keyrefreshrate.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            // When keyrefreshrate is null nothing is written, and because onCreate erased the
            // temporary key, the interval screen finds no earlier choice.
            if (keyrefreshrate != null) {
                // Pass the recently chosen keyintervaltime to the keyselection activity
                val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                var editorkeyrefresh = sharedPref.edit()
                // commit is synchronous, so the value is stored before the interval screen starts
                // and reads it.
                editorkeyrefresh.putString("com.gallanor.danalockde.keyintervaltemp", keyrefreshrate).commit()
            }

            // Started without a result callback; the chosen interval travels back only through the
            // shared preferences.
            val intent = Intent(this@LockusersEdituserActivity, LockusersKeyIntervalActivity::class.java)
            startActivity(intent)
        }
    })

    }
}
