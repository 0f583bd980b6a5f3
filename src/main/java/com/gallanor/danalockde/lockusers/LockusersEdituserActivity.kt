/*
 * Activity that keeps the edit state of one lock user in mutable fields, starting from defaults of
 * no admin or group flag.
 */
package com.gallanor.danalockde.lockusers

import android.app.DatePickerDialog
import android.app.Dialog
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
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.firebaseserver
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser
import com.prirevel.keys.DLKey
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.text.removeRange
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

@Suppress("DEPRECATION")
class LockusersEdituserActivity : AppCompatActivity() {

    var mlockusers : mc_lockuser? = null
    var isAdmin : Boolean = false
    var isGroup : Boolean = false
    var aliaswaschanged : Boolean = false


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

    /**
     * Stays null unless a stored alias entry matches the selected user; when several entries
     * match, the last one met while iterating the preferences wins.
     */
    private var useralias: String? = null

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
            keyintervalscreenopened = true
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

    /*
     * Shows and edits a lock user's access settings in an Android screen. The settings are the key
     * refresh interval, read from shared preferences, and the access schedule mode. Lifecycle code
     * restores the interval label, and two public handlers switch the layout between permanent and
     * recurring modes. Every view is looked up by id on each call, so these methods need a content
     * view that holds all the referenced ids.
     */
    // onStart restores the key refresh interval label from the stored temporary interval. The two
    // selector handlers switch the access schedule between permanent and recurring, showing and
    // enabling or hiding and disabling the date, weekday and time controls to match.

    /**
     * Holds the interval in seconds as a string, exactly as it was stored. Nothing parses it as a
     * number.
     */
    private var keyrefreshrate: String? = null
    private var keyintervalscreenopened = false

    /**
     * onStart runs every time the activity becomes visible again, not just once. Any value written
     * to the temporary interval key while the screen was hidden therefore shows up on return.
     */
    override fun onStart() {
        super.onStart()

        // Mode 0 is private access to the "myprefs" file.
        val prefs = getSharedPreferences("myprefs", 0)
        // If the key is absent, the interval already held is kept until the interval screen has
        // been opened (where 24 hours removes the key); otherwise, or when none is held, the
        // default "86400" applies, so the label reads as 24 hours.
        keyrefreshrate = prefs.getString("com.gallanor.danalockde.keyintervaltemp", if (keyintervalscreenopened) "86400" else keyrefreshrate ?: "86400")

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

    /*
     * Fetches information about users and groups of the currently selected lock from two servers and
     * hands each reply to a callback class. Each of the three methods follows the same path: it reads
     * the selected lock from MainActivity's shared rVkeys list, loads a stored username and encrypted
     * token from the "myprefs" preferences, decrypts the token with a key derived from a string
     * resource, builds an OkHttp request, calls showloading() and enqueues the call. Results arrive
     * asynchronously in GetUserInfoCallback, CheckIfUserIsWatchedCallback or GetGroupInfoCallback,
     * which receive this activity.
     */
    /**
     * These methods read no fields of the activity; all shared state comes from MainActivity's companion
     * values and from SharedPreferences.
     */

    /**
     * Asks the lock server for every user of the selected lock; name is not put into the request
     * but is passed to GetUserInfoCallback, which receives the full user list.
     */
    fun getuserinfo(name: String) {
        // With no locks loaded, a toast is shown and no request is made.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            // rVkeys_selected must be a valid index into rVkeys, or this lookup throws.
            val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val prefs = getSharedPreferences(
                "myprefs", AppCompatActivity.MODE_PRIVATE
            )
            val myusergoogleusername =
                prefs.getString(
                    "com.gallanor.danalockde.userusername", ""
                ).toString()
            // If the username or the token is missing, the method returns silently, with no toast
            // and no loading indicator.
            if (myusergoogleusername.isNotEmpty()) {
                val mytoken = prefs.getString(
                    "com.gallanor.danalockde.usertoken", ""
                ).toString()
                if (mytoken.isNotEmpty()) {
                    val danaprivate = mytoken
                    // The key for the stored token is rebuilt from the reversed dana_blue resource
                    val cipherdanablue = resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).removeRange(
                            5, resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).length
                        )
                    // With s as the reversed resource, cipherdanablue is s[5..10) and the suffix
                    // is s from index 10 on, so a 20-character resource yields the literal prefix,
                    // then those five characters reversed, then the last ten characters of s. The
                    // resource must have at least 10 characters, or removeRange throws.
                    val dana_plaintext = "LnzPr" + cipherdanablue.reversed() +
                            resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).removeRange(0, 5)

                    // The decrypted token is sent as a Bearer token, so a token stored under a
                    // different key fails here before any request is sent.
                    val danaserverimplviawebtoken =
                        AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danaprivate),
                            AesCbcWithIntegrity.keys(dana_plaintext))

                    val client = OkHttpClient()
                    val urldanaserver = danaserver
                    // Users are read from the v2 endpoint, while getgroupinfo uses v3.
                    val urldanacommandshowalluser =
                        "${urldanaserver}/ekey/v2/locks/${rVKey}/users"

                    val request = Request.Builder()
                        .url(urldanacommandshowalluser)
                        .get()
                        .addHeader("Authorization",
                            "Bearer ${danaserverimplviawebtoken.toString()}")
                        .build()

                    // The loading indicator is shown before enqueue because the reply comes back
                    // on an OkHttp thread after this method has returned.
                    showloading()
                    client.newCall(request).enqueue(GetUserInfoCallback(this, name))
                }
            }
        }
    }

    /**
     * Posts to the firebaseserver lookup to check whether the user name is watched on the selected
     * lock; unlike the other two methods, name goes into the request body and is not handed to the
     * callback.
     */
    fun checkifuseriswatched(name: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val prefs = getSharedPreferences(
                "myprefs", AppCompatActivity.MODE_PRIVATE
            )
            val myusergoogleusername =
                prefs.getString(
                    "com.gallanor.danalockde.userusername", ""
                ).toString()
            if (myusergoogleusername.isNotEmpty()) {
                val mytoken = prefs.getString(
                    "com.gallanor.danalockde.usertoken", ""
                ).toString()
                if (mytoken.isNotEmpty()) {
                    val danaprivate = mytoken
                    // The key for the stored token is rebuilt from the reversed dana_blue resource
                    val cipherdanablue = resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).removeRange(
                            5, resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).length
                        )
                    val dana_plaintext = "LnzPr" + cipherdanablue.reversed() +
                            resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).removeRange(0, 5)

                    val danaserverimplviawebtoken =
                            AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danaprivate),
                                    AesCbcWithIntegrity.keys(dana_plaintext))
                    val mediaType = MediaType.parse("application/json; charset=utf-8")
                    val client = OkHttpClient()
                    // Dots are replaced before uppercasing, so "a.b" becomes "a%2Eb" and then
                    // "A%2EB".
                    val usertoiwatchfinal = name.replace(".","%2E")
                    val googleusernamefinal = myusergoogleusername.replace(".","%2E")
                    // The token travels in the JSON body instead of an Authorization header,
                    // alongside the lock id and both encoded names.
                    val post = mapOf("lock" to rVKey, "usertowatch" to usertoiwatchfinal.uppercase(Locale.getDefault()),
                            "username" to googleusernamefinal.uppercase(Locale.getDefault()), "token" to danaserverimplviawebtoken.toString())
                    val jm = JSONObject(post)
                    val body = RequestBody.create(mediaType, jm.toString())

                    val urldanaserver = firebaseserver
                    // The path is appended with no separator, so any slash must come from the
                    // firebaseserver value itself.
                    val urldanacommandwatchuserlookup = "${urldanaserver}watchuserlookup"

                    val request = Request.Builder()
                        .url(urldanacommandwatchuserlookup)
                        .post(body)
                        .build()

                    showloading()
                    client.newCall(request).enqueue(CheckIfUserIsWatchedCallback(this))
                }
            }
        }
    }

    /**
     * Same flow as getuserinfo, but it reads the lock's groups, and name is passed to
     * GetGroupInfoCallback.
     */
    fun getgroupinfo(name: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val prefs = getSharedPreferences(
                "myprefs", AppCompatActivity.MODE_PRIVATE
            )
            val myusergoogleusername =
                prefs.getString(
                    "com.gallanor.danalockde.userusername", ""
                ).toString()
            if (myusergoogleusername.isNotEmpty()) {
                val mytoken = prefs.getString(
                    "com.gallanor.danalockde.usertoken", ""
                ).toString()
                if (mytoken.isNotEmpty()) {
                    val danaprivate = mytoken
                    // The key for the stored token is rebuilt from the reversed dana_blue resource
                    val cipherdanablue = resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).removeRange(
                            5, resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).length
                        )
                    val dana_plaintext = "LnzPr" + cipherdanablue.reversed() +
                            resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).removeRange(0, 5)

                    val danaserverimplviawebtoken =
                        AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danaprivate),
                            AesCbcWithIntegrity.keys(dana_plaintext))
                    val client = OkHttpClient()
                    val urldanaserver = danaserver
                    val urldanacommandshowallgroups =
                        "${urldanaserver}/ekey/v3/locks/${rVKey}/groups"
                    val request = Request.Builder()
                        .url(urldanacommandshowallgroups)
                        .get()
                        .addHeader("Authorization",
                            "Bearer ${danaserverimplviawebtoken.toString()}")
                        .build()

                    showloading()
                    // A new OkHttpClient is created on every call; the callback gets both this
                    // activity and the requested name.
                    client.newCall(request).enqueue(GetGroupInfoCallback(this, name))
                }
            }
        }
    }

    /*
     * Holds the editing screen for one lock user. Its one method, refreshUI_Group, copies the user's
     * schedule from the mlockuser field into the views. Before the method is called, the MainActivity
     * key lists must be filled and mlockuser must be set. The method picks one of three modes from the
     * user data. A start of "0" calls fun_LU_selector_permanent, an empty weekdays string calls
     * fun_LU_selector_timelimited, and anything else calls fun_LU_selector_recurring. It then fills in
     * the dates, times, the remote switch and the interval label, and in recurring mode it also sets
     * the weekday flags and icons.
     */
    /**
     * The fields are public mutable state that refreshUI_Group writes, so other code can read them
     * after the screen has been filled.
     */
    /**
     * The lock user being edited. It must be assigned before refreshUI_Group runs, or the method
     * returns after the key lookup without touching any view.
     */
    var mlockuser:lu_activity? = null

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

    /*
     * Populates a lock-user edit screen from the lu_activity held in mlockuser, using the key lists
     * shared on MainActivity. refreshUI first needs a non-empty MainActivity.rVkeys and a non-null
     * mlockuser. It then picks one of four display paths: admin when role is "AL", otherwise permanent
     * when start is "0", time-limited when weekdays is empty, and recurring otherwise. Every path sets
     * the remote-access switch and the key-interval label. The time-limited and recurring paths also
     * fill the start and end fields, and recurring marks the weekday buttons and flags.
     */
    /**
     * Holds the user being edited and the weekday selection in fields. refreshUI reads only mlockuser
     * and writes the other fields plus the views.
     */


	
	 // Fills the screen from the lock user's role, access mode, weekdays, dates and key interval
	 fun refreshUI() {
        // With no selected-key list there is no device id to read at the next step. The method
        // shows a short toast and stops, leaving the screen as it was.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(
                this@LockusersEdituserActivity,
                "rVKey.isEmpty",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // rVkeys_selected must be a valid index into rVkeys, or this lookup throws.
        val rVkeydevid = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        for (key in MainActivity.mKeys) {
            // Both ids are upper-cased, so "ab12" and "AB12" count as the same device.
            if (key.deviceId.toUpperCase() == rVkeydevid.toUpperCase()) {
                if (key.type === DLKey.DLKeyType.V3) {
                }
            }
        }

        // This check runs after the key scan, so a null user still gets that scan but no view
        // updates.
        if (mlockuser == null) {
            return
        }

        // This copy is taken before the role check, so it is filled on every path, admin included.
        keyrefreshrate = this.mlockuser?.interval

        //Check access role
        if (this.mlockuser?.role == "AL") {
            //Admin
            fun_isAdmin()
            //set values
            if (this.mlockuser?.remote == 1) {
                // The switch is on only when remote equals 1. Any other value, including null,
                // turns it off.
                findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
            } else {
                findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
            }
            //Refresh rates
            if (this.mlockuser?.interval == "900") {
                // The interval is compared as a string with exact equality. "900" selects
                // interval_15min and "3600" selects interval_1hour. A value outside the seven
                // listed strings leaves the label showing whatever text it had before.
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_15min)
            } else if (this.mlockuser?.interval == "3600") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1hour)
            } else if (this.mlockuser?.interval == "86400") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_24hours)
            } else if (this.mlockuser?.interval == "604800") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1week)
            } else if (this.mlockuser?.interval == "2678400") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1month)
            } else if (this.mlockuser?.interval == "16070400") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_6month)
            } else if (this.mlockuser?.interval == "31536000") {
                findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                    resources.getString(R.string.interval_1year)
            }
        } else {
            //Check Accessmode
            if (this.mlockuser?.start == "0") {
                // start "0" is tested before weekdays. A non-admin user with start "0" is shown as
                // permanent even when weekdays is set, and no dates are written.
                fun_LU_selector_permanent()
                if (this.mlockuser?.remote == 1) {
                    findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
                } else {
                    findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
                }
                //Refresh rates
                if (this.mlockuser?.interval == "900") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_15min)
                } else if (this.mlockuser?.interval == "3600") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1hour)
                } else if (this.mlockuser?.interval == "86400") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_24hours)
                } else if (this.mlockuser?.interval == "604800") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1week)
                } else if (this.mlockuser?.interval == "2678400") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1month)
                } else if (this.mlockuser?.interval == "16070400") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_6month)
                } else if (this.mlockuser?.interval == "31536000") {
                    findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                        resources.getString(R.string.interval_1year)
                }
            } else {
                // An empty weekdays string selects time-limited. Any non-empty string, such as
                // "mon,fri", selects recurring.
                if (this.mlockuser?.weekdays == "") {
                    //TIME LIMITED
                    fun_LU_selector_timelimited()
                    // Both formatters use the device's default time zone. The same timestamp can
                    // therefore show a different date and time on phones set to different zones.
                    val tsdf = SimpleDateFormat("dd.MM.yyyy")
                    val ttsdf = SimpleDateFormat("HH:mm")
                    // start and end are seconds since the epoch held as strings, multiplied by
                    // 1000 for Date's milliseconds. For example, "86400" becomes Date(86400000),
                    // which formats as 02.01.1970 and 00:00 in UTC. A non-numeric string makes
                    // parseLong throw.
                    val dstart = Date(java.lang.Long.parseLong(this.mlockuser?.start) * 1000)
                    findViewById<TextView>(R.id.btn_LU_datestart).text = tsdf.format(dstart)
                    findViewById<TextView>(R.id.btn_LU_timestart).text = ttsdf.format(dstart)
                    // The end field gets the same seconds-to-milliseconds conversion, shown with
                    // the same two formatters, so start and end always read in matching formats.
                    val dend = Date(java.lang.Long.parseLong(this.mlockuser?.end) * 1000)
                    findViewById<TextView>(R.id.btn_LU_dateend).text = tsdf.format(dend)
                    findViewById<TextView>(R.id.btn_LU_timeend).text = ttsdf.format(dend)
                    //set values
                    if (this.mlockuser?.remote == 1) {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
                    } else {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
                    }
                    //Refresh rates
                    if (this.mlockuser?.interval == "900") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_15min)
                    } else if (this.mlockuser?.interval == "3600") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1hour)
                    } else if (this.mlockuser?.interval == "86400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_24hours)
                    } else if (this.mlockuser?.interval == "604800") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1week)
                    } else if (this.mlockuser?.interval == "2678400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1month)
                    } else if (this.mlockuser?.interval == "16070400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_6month)
                    } else if (this.mlockuser?.interval == "31536000") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1year)
                    }
                } else {
                    //RECURRING
                    fun_LU_selector_recurring()
                    // Matching uses substring containment, so the separators and order in weekdays
                    // do not matter. "fri,mon" lights the Monday and Friday buttons and sets only
                    // those two flags. Buttons for absent days keep their current image.
                    if (this.mlockuser?.weekdays!!.contains("mon")) {
                        monday = true
                        findViewById<ImageButton>(R.id.btn_LU_monday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("tue")) {
                        tuesday = true
                        findViewById<ImageButton>(R.id.btn_LU_tuesday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("wed")) {
                        wednesday = true
                        findViewById<ImageButton>(R.id.btn_LU_wednesday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("thu")) {
                        thursday = true
                        findViewById<ImageButton>(R.id.btn_LU_thursday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("fri")) {
                        friday = true
                        findViewById<ImageButton>(R.id.btn_LU_friday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("sa")) {
                        saturday = true
                        findViewById<ImageButton>(R.id.btn_LU_saturday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    if (this.mlockuser?.weekdays!!.contains("sun")) {
                        sunday = true
                        findViewById<ImageButton>(R.id.btn_LU_sunday).setImageResource(R.drawable.icon_weekday_active)
                    }
                    // On the recurring path only the dates come from the start and end timestamps.
                    // The times shown below come from separate daily fields.
                    val tsdf = SimpleDateFormat("dd.MM.yyyy")
                    findViewById<TextView>(R.id.btn_LU_datestart).text =
                        tsdf.format(Date(java.lang.Long.parseLong(this.mlockuser?.start) * 1000))
                    findViewById<TextView>(R.id.btn_LU_dateend).text =
                        tsdf.format(Date(java.lang.Long.parseLong(this.mlockuser?.end) * 1000))
                    // dailystart and dailyend are copied into the time views as they are, without
                    // parsing or formatting. The screen shows exactly the strings the user object
                    // holds.
                    findViewById<TextView>(R.id.btn_LU_timestart).text = this.mlockuser?.dailystart
                    findViewById<TextView>(R.id.btn_LU_timeend).text = this.mlockuser?.dailyend
                    //set values
                    if (this.mlockuser?.remote == 1) {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = true
                    } else {
                        findViewById<Switch>(R.id.switch_LU_allowremote).isChecked = false
                    }
                    //Refresh rates
                    if (this.mlockuser?.interval == "900") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_15min)
                    } else if (this.mlockuser?.interval == "3600") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1hour)
                    } else if (this.mlockuser?.interval == "86400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_24hours)
                    } else if (this.mlockuser?.interval == "604800") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1week)
                    } else if (this.mlockuser?.interval == "2678400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1month)
                    } else if (this.mlockuser?.interval == "16070400") {
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_6month)
                    } else if (this.mlockuser?.interval == "31536000") {
                        // "31536000" is the last string mapped, to interval_1year. After this the
                        // method ends with no further view updates on any path.
                        findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =
                            resources.getString(R.string.interval_1year)
                    }
                }

            }
        }
    }



    /*
     * Sends a guest-user request for the selected lock. inviteguest reads the saved username and the
     * encrypted token, checks the schedule entered in the screen's switches and date and time fields,
     * and posts a JSON body to the server. The fields accessschedule, keyrefreshrate and the seven
     * weekday flags live on the activity and decide which JSON keys are sent. The request runs
     * asynchronously through OkHttp. Any response that arrives leads back to MainActivity, while a
     * failure is only printed. Each check that fails shows a toast and returns before a request is
     * built.
     */
    /**
     * Keeps the schedule state that inviteguest reads when it builds the request body.
     */


    /**
     * Chooses the body shape: "RECURRING" adds weekdays, daily times and a date range;
     * "TIMELIMITED" adds only a start and end instant; any other value, null included, sends just
     * watch, remote, interval and timezone.
     */
    private var accessschedule: String? = null

    /**
     * Does nothing when no username or token is saved, and shows no message in that case.
     * Otherwise it builds a body from the current schedule state and posts it for the user given
     * by name.
     */
    fun inviteguest(name: String) {
        // An empty key list is reported with a short toast and stops the method before the index
        // below is read.
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this@LockusersEdituserActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            // rVkeys_selected must be a valid index into rVkeys; the element found there becomes
            // the lock id in the request path.
            val lockId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val username = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")!!
            if (username.isNotEmpty()) {
                val token = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")!!
                if (token.isNotEmpty()) {
                    val keytemp = resources.getString(R.string.dana_blue)
                    val reversed: String = keytemp.reversed().toString()
                    val hash: String=reversed.removeRange(0,5).removeRange(5, reversed.removeRange(0, 5).length).toString()
                    val key: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys("LnzPr"+ hash.reversed().toString() + reversed.removeRange(0,5).removeRange(0, 5).toString())
                    // The saved token is stored encrypted; the decrypted string becomes the Bearer
                    // credential of the request.
                    val cipherTextIvMac: AesCbcWithIntegrity.CipherTextIvMac =
                            AesCbcWithIntegrity.CipherTextIvMac(token)
                    val decryptstring: String = AesCbcWithIntegrity.decryptString(cipherTextIvMac, key)

                    //parametri
                    val watch: Boolean = findViewById<Switch>(R.id.switch_LU_notifyme).isChecked
                    // The server receives the switch states as 1 or 0 rather than as booleans.
                    val watchint: Int = if (watch) {
                        1
                    } else {
                        0
                    }
                    val remote: Boolean = findViewById<Switch>(R.id.switch_LU_allowremote).isChecked
                    val remoteint: Int = if (remote) {
                        1
                    } else {
                        0
                    }
                    val interval: String = if(keyrefreshrate == null) {
                        "86400"
                    } else {
                        keyrefreshrate!!
                    }
                    var weekdays: String = ""
                    var dailystart: CharSequence = ""
                    var dailyend: CharSequence = ""
                    var start: Long = 0
                    var end: Long = 0

                    var parameters = JSONObject()
                    if (accessschedule == "RECURRING") {
                        // Days are joined in Sunday-first order with a trailing space that is
                        // trimmed next. For example, Sunday and Wednesday selected give "sun wed
                        // ", which becomes "sun wed".
                        weekdays = (if (sunday == true) "sun "  else "") +
                                (if (monday == true) "mon "  else "") +
                                (if (tuesday == true) "tue "  else "") +
                                (if (wednesday == true) "wed "  else "") +
                                (if (thursday == true) "thu "  else "") +
                                (if (friday == true) "fri "  else "") +
                                (if (saturday == true) "sat "  else "")
                        // drop the trailing space
                        weekdays = if (weekdays.isEmpty()) weekdays else weekdays.substring(0, weekdays.length - 1);
                        // A recurring schedule needs at least one day, so an empty list stops
                        // here.
                        if(weekdays == ""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.noweekday, Toast.LENGTH_LONG).show()
                            return
                        }

                        if(findViewById<TextView>(R.id.btn_LU_timestart).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.notime, Toast.LENGTH_LONG).show()
                            return
                        }
                        dailystart = findViewById<TextView>(R.id.btn_LU_timestart).text
                        if(findViewById<TextView>(R.id.btn_LU_timeend).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.notime, Toast.LENGTH_LONG).show()
                            return
                        }
                        dailyend = findViewById<TextView>(R.id.btn_LU_timeend).text
                        if(findViewById<TextView>(R.id.btn_LU_datestart).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.nodate, Toast.LENGTH_LONG).show()
                            return
                        }
                        if(findViewById<TextView>(R.id.btn_LU_dateend).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.nodate, Toast.LENGTH_LONG).show()
                            return
                        }
                        // Only the date part is parsed here, so start and end fall at midnight in
                        // the device's default time zone. The daily window is sent separately as
                        // dailystart and dailyend.
                        val sdf = SimpleDateFormat("dd.MM.yyyy")
                        val mDate: Date = sdf.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString())
                        val timeInMilliseconds: Long  = mDate.time
                        // Milliseconds become whole epoch seconds, so 1,500 ms becomes 1 s.
                        start=timeInMilliseconds/1000
                        val eDate: Date = sdf.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString())
                        val etimeInMilliseconds: Long  = eDate.time
                        end=etimeInMilliseconds/1000
                        // An end equal to the start is rejected as well, so the range must cover
                        // at least one second.
                        if(start>=end){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.novaliddate, Toast.LENGTH_LONG).show()
                            return
                        }

                        var f1: Int = 0
                        try {
                            // "08:30" becomes 830 and "17:00" becomes 1700, so the comparison
                            // below treats HH:mm times as plain numbers. A value that fails to
                            // parse stays 0.
                            f1 = dailystart.toString().replace(":", "").toInt()
                        } catch (e: NumberFormatException) {
                            println("Could not parse $e")
                        }
                        var f2: Int = 0
                        try {
                            f2 = dailyend.toString().replace(":", "").toInt()
                        } catch (e: NumberFormatException) {
                            println("Could not parse $e")
                        }

                        // The daily window must end after it starts. With the example values, 830
                        // < 1700 passes, while equal times are rejected.
                        if(f1>=f2){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.novalidtime, Toast.LENGTH_LONG).show()
                            return
                        }
                        parameters = JSONObject(mapOf(
                                Pair("watch", watchint),
                                Pair("remote", remoteint),
                                Pair("interval", interval),
                                Pair("weekdays", weekdays),
                                Pair("dailystart", dailystart),
                                Pair("dailyend", dailyend),
                                Pair("start", start),
                                Pair("end", end),
                            Pair("timezone", "Europe/Copenhagen")
                        ))
                    } else if (accessschedule == "TIMELIMITED") {
                        if(findViewById<TextView>(R.id.btn_LU_datestart).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.nodate, Toast.LENGTH_LONG).show()
                            return
                        }
                        if(findViewById<TextView>(R.id.btn_LU_dateend).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.nodate, Toast.LENGTH_LONG).show()
                            return
                        }
                        if(findViewById<TextView>(R.id.btn_LU_timestart).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.notime, Toast.LENGTH_LONG).show()
                            return
                        }
                        if(findViewById<TextView>(R.id.btn_LU_timeend).text==""){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.notime, Toast.LENGTH_LONG).show()
                            return
                        }
                        // Date and time are joined with a space so that they match this pattern.
                        // This gives exact start and end instants instead of the daily window used
                        // by the recurring case.
                        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm")

                        val timeInMilliseconds: Long  = sdf.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString()+ " " + findViewById<TextView>(R.id.btn_LU_timestart).text.toString()).time
                        start=timeInMilliseconds/1000

                        val etimeInMilliseconds: Long = sdf.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString()+ " " + findViewById<TextView>(R.id.btn_LU_timeend).text.toString()).time
                        end=etimeInMilliseconds/1000
                        if(start>=end){
                            Toast.makeText(this@LockusersEdituserActivity, R.string.novaliddate, Toast.LENGTH_LONG).show()
                            return
                        }
                        parameters = JSONObject(mapOf(
                                Pair("watch", watchint),
                                Pair("remote", remoteint),
                                Pair("interval", interval),
                                Pair("start", start),
                                Pair("end", end),
                            Pair("timezone", "Europe/Copenhagen")
                        ))
                    } else {
                        // No schedule keys are sent here, so the request carries only
                        // notification, remote-access and refresh settings.
                        parameters = JSONObject(mapOf(
                                Pair("watch", watchint),
                                Pair("remote", remoteint),
                                Pair("interval", interval),
                            Pair("timezone", "Europe/Copenhagen")
                        ))
                    }

                    val JSON =
                            MediaType.parse("application/json; charset=utf-8")
                    // The JSON body is sent as UTF-8 with the application/json type.
                    val body = RequestBody.create(JSON, parameters.toString())
                    // The path ends in the lock id and the name passed in, so the same name posted
                    // for another lock targets that lock instead.
                    val requestURL =
                            danaserver + "/ekey/v2/locks/" + lockId + "/users/" + name
                    // A new client is created for every invite.
                    val client: OkHttpClient = OkHttpClient()
                    val request: Request = Request.Builder()
                            .url(requestURL)
                            .post(body)
                            .addHeader("Authorization", "Bearer $decryptstring")
                            .build()

                    // Called before the request is queued, on the UI thread.
                    showloading()

                    // enqueue returns at once, so inviteguest ends before either callback runs.
                    // a 2xx goes on to addorremovewatchuser (the notify switch), whose callback closes the screen
                    client.newCall(request).enqueue(InviteguestCallback(this, name, Ref.ObjectRef<String>().apply { element = lockId }))

                }
            }
        }
    }


    /*
     * Checks the form for granting a lock's access to a named group, builds a JSON body for the chosen
     * access schedule and POSTs it to the server with the user's bearer token. invitegroup takes the
     * lock from MainActivity's shared key list and selection index, and the login from the "myprefs"
     * preferences. It reads dates and times from the text of four picker buttons. The schedule and
     * weekday fields must be set before the call. Every failed check shows a toast and returns before
     * any request is sent. A successful call hands the response to InviteGroupCallback.
     */



    /**
     * Returns without any message when the stored username or token is empty.
     */
    fun invitegroup(name: String) {

        // Only emptiness is checked; rVkeys_selected must already be a valid index.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()//displaying a toast
            return
        }
        // This key becomes a path segment of the request URL.
        val rvkey: String = MainActivity.rVkeys [MainActivity.rVkeys_selected]
        val prefs = getSharedPreferences("myprefs", MODE_PRIVATE)
        val usrusername: String = prefs.getString("com.gallanor.danalockde.userusername","")
        if (usrusername.isNotEmpty()){
            val usrtoken: String = prefs.getString("com.gallanor.danalockde.usertoken","")

            if (usrtoken.isNotEmpty()){

                // The token key is assembled from the reversed resource string split into two reordered parts
                val tempKey = resources.getString(R.string.dana_blue).reversed().removeRange(0,5)
                val decryptionKey : String = "LnzPr"+tempKey.removeRange(5,tempKey.length).reversed()+tempKey.removeRange(0,5)
                val tokendecryptionkeyWithIntegrity : AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(decryptionKey)
                // The stored token is cipher text that CipherTextIvMac parses; decrypting it with
                // the derived keys gives the token sent in the Authorization header.
                val usrtokenDecrypted: String = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usrtoken), tokendecryptionkeyWithIntegrity)

                val keyrefreshrateb: String = keyrefreshrate?: "86400"

                // Every branch below replaces this object.
                var values = JSONObject() // New body
                if(accessschedule == "RECURRING"){
                    var weekdays: String = ""
                    val sun = if (sunday == true) {"sun "} else {""}
                    val mon = if (monday == true) {"mon "} else {""}
                    val tue = if (tuesday == true) {"tue "} else {""}
                    val wed = if (wednesday == true) {"wed "} else {""}
                    val thu = if (thursday == true) {"thu "} else {""}
                    val fri = if (friday == true) {"fri "} else {""}
                    val sat = if (saturday == true) {"sat "} else {""}
                    // Days always come in the order sun to sat, each followed by a space; Monday
                    // plus Friday gives "mon fri ".
                    weekdays= sun+mon+tue+wed+thu+fri+sat

                    if((sun+mon+tue+wed+thu+fri+sat) == "") {
                        Toast.makeText(this,R.string.noweekday,Toast.LENGTH_LONG).show()
                        return
                    }

                    val weekdayslen = weekdays.length-1

                    // Drops the trailing space, so "mon fri " (length 8) becomes "mon fri"; the
                    // empty check above ensures there is at least one day.
                    weekdays=weekdays.substring(0,weekdayslen)

                    if(findViewById<TextView>(R.id.btn_LU_timestart).text==""){
                        Toast.makeText(this,R.string.notime,Toast.LENGTH_LONG).show()
                        return
                    }
                    val dailystart: CharSequence = findViewById<TextView>(R.id.btn_LU_timestart).text
                    if(findViewById<TextView>(R.id.btn_LU_timeend).text==""){
                        Toast.makeText(this,R.string.notime,Toast.LENGTH_LONG).show()
                        return
                    }
                    val dailyend: CharSequence = findViewById<TextView>(R.id.btn_LU_timeend).text
                    if(findViewById<TextView>(R.id.btn_LU_datestart).text==""){
                        Toast.makeText(this,R.string.nodate,Toast.LENGTH_LONG).show()
                        return
                    }
                    if(findViewById<TextView>(R.id.btn_LU_dateend).text==""){
                        Toast.makeText(this,R.string.nodate,Toast.LENGTH_LONG).show()
                        return
                    }

                    // Only dates are parsed, in the device's default time zone, so start and end
                    // are midnights; the same day for both fails the check below.
                    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
                    val datestart: Long = (simpleDateFormat.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString()).time / 1000)
                    val dateend: Long = (simpleDateFormat.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString()).time / 1000)

                    if((datestart)>=(dateend)){
                        Toast.makeText(this,R.string.novaliddate,Toast.LENGTH_LONG).show()
                        return
                    }

                    // "08:30" becomes 830 and "17:05" becomes 1705, so comparing the numbers
                    // orders the times; a value that fails to parse stays 0.
                    var dailystarti: Int = 0
                    try {
                        dailystarti = Integer.parseInt(dailystart.toString().replace(":", ""))
                    } catch (e: NumberFormatException) {
                        println("Could not parse $e")
                    }
                    var dailyendi: Int = 0
                    try {
                        dailyendi = Integer.parseInt(dailyend.toString().replace(":", ""))
                    } catch (e: NumberFormatException) {
                        println("Could not parse $e")
                    }
                    // Equal times are rejected, and an unparsable end time (0) always fails here.
                    if((dailystarti)>=(dailyendi)){
                        Toast.makeText(this,R.string.novalidtime,Toast.LENGTH_LONG).show()
                        return
                    }

                    // The daily times are sent as the text shown on the buttons, start and end as
                    // epoch seconds, and the timezone as a fixed name, although parsing used the
                    // device zone.
                    val value = mapOf("interval" to keyrefreshrateb, "weekdays" to weekdays, "dailystart" to dailystart, "dailyend" to dailyend, "start" to datestart , "end" to dateend, "timezone" to "Europe/Copenhagen")
                    values = JSONObject(value)


                } else if(accessschedule == "TIMELIMITED") {
                    if(findViewById<TextView>(R.id.btn_LU_datestart).text==""){
                        Toast.makeText(this,R.string.nodate,Toast.LENGTH_LONG).show()
                        return
                    }
                    if(findViewById<TextView>(R.id.btn_LU_dateend).text==""){
                        Toast.makeText(this,R.string.nodate,Toast.LENGTH_LONG).show()
                        return
                    }
                    if(findViewById<TextView>(R.id.btn_LU_timestart).text==""){
                        Toast.makeText(this,R.string.notime,Toast.LENGTH_LONG).show()
                        return
                    }
                    if(findViewById<TextView>(R.id.btn_LU_timeend).text==""){
                        Toast.makeText(this,R.string.notime,Toast.LENGTH_LONG).show()
                        return
                    }

                    // Date and time are parsed together, so start and end are exact instants; the
                    // same day from 08:00 to 09:00 passes.
                    val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
                    val datestart: Long = (simpleDateFormat.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString() + " " + findViewById<TextView>(R.id.btn_LU_timestart).text.toString()).time / 1000)
                    val dateend: Long = (simpleDateFormat.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString() + " " + findViewById<TextView>(R.id.btn_LU_timeend).text.toString()).time / 1000)

                    if((datestart)>=(dateend)){
                        Toast.makeText(this,R.string.novaliddate,Toast.LENGTH_LONG).show()
                        return
                    }
                    // Unlike the recurring body, this one has no weekdays or daily times.
                    val value = mapOf("interval" to keyrefreshrateb, "start" to datestart , "end" to dateend, "timezone" to "Europe/Copenhagen")
                    values = JSONObject(value)

                } else {
                    // Any other schedule value, including null, sends only the interval and
                    // timezone.
                    val value = mapOf("interval" to keyrefreshrateb, "timezone" to "Europe/Copenhagen")
                    values = JSONObject(value)
                }

                // Despite its name, this body carries the JSON built above.
                val emptyRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), values.toString())
                val client = OkHttpClient()
                // The lock key and the percent-encoded group name are placed into the path.
                val requestb = Request.Builder().url(danaserver+"/ekey/v3/locks/$rvkey/groups/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}").post(emptyRequestBody).addHeader("Authorization", "Bearer $usrtokenDecrypted").build()

                // The loading state is shown before enqueue, because enqueue runs the call
                // asynchronously and this method returns at once; InviteGroupCallback gets the
                // activity and group name for the result.
                showloading()
                client.newCall(requestb).enqueue(InviteGroupCallback(this,name))

            }
        }
    }




    /*
     * Sends watch-user and alias changes for a lock user to the server. Both request methods read the
     * stored username and encrypted token from the myprefs preferences and quietly do nothing if
     * either is empty. Otherwise they rebuild a key from a string resource, decrypt the token, and
     * post a JSON body asynchronously with OkHttp to firebaseserver plus an action name taken from the
     * screen's widgets. The watch-user path shows the progress dialog before enqueuing and passes this
     * activity to its callback.
     */
    // Watch-user, alias and progress-dialog handling of the lock users edit-user activity.
    /**
     * Refers only to the dialog made by the latest showloading call, which is the one hideloading
     * dismisses.
     */
    private var progressDialog: Dialog? = null

    fun addorremovewatchuser(serial: String, name: String) {
        var tookmacminus5mac = ""
        var gotuseralias = ""
        val gotnotifyusertoast : Switch = findViewById(R.id.switch_LU_notifyme)
        // The switch state picks the action appended to firebaseserver: on gives watchuser, off
        // gives removewatchuser.
        var toastornottoast = if(gotnotifyusertoast.isChecked){
            "watchuser"
        }else{"removewatchuser"}

        val alias_value_cast : EditText = findViewById(R.id.btn_LU_alias_value)
        val getalias = alias_value_cast.text.toString()
        // An empty alias field falls back to the user's name, so usertowatchalias is never empty
        // unless name is.
        if(getalias != "") {
            gotuseralias = alias_value_cast.text.toString()
        }else{gotuseralias = name}

        val prefdatadetails = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tookuserusername = prefdatadetails.getString("com.gallanor.danalockde.userusername", "")
        // With no stored username, or no token below, nothing is sent and no dialog appears.
        if(tookuserusername!!.length > 0){
            val tookusertoken = prefdatadetails.getString("com.gallanor.danalockde.usertoken", "")
            if(tookusertoken!!.length > 0){
                // The resource must be at least ten characters long, or removeRange throws. For a
                // value ABCDEFGHIJKL, the reversed string is LKJIHGFEDCBA. Dropping five
                // characters gives GFEDCBA. Dropping five more gives BA. The first five are GFEDC,
                // which reversed are CDEFG. The key text is therefore the literal prefix, then
                // CDEFG, then BA.
                var tookmac = resources.getString(R.string.dana_blue)
                var tookreversedmac = tookmac.reversed()
                tookreversedmac = tookreversedmac.removeRange(0,5)
                tookmacminus5mac = tookreversedmac.removeRange(0,5)
                tookreversedmac = tookreversedmac.removeRange(5,tookreversedmac.length)
                val newkey = ("LnzPr" + tookreversedmac.reversed() + tookmacminus5mac)
                val cipherkey : AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(newkey)
                // The preference holds the token in encrypted form, and only the decrypted text
                // goes into the request.
                val cipherTextIvMac : AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(tookusertoken)
                val plainOldText4 : String = AesCbcWithIntegrity
                    .decryptString(
                        cipherTextIvMac, cipherkey
                    )

                // Both user names have dots sent as %2E and are uppercased, while the alias is
                // sent exactly as typed.
                val postdata = mapOf("lock" to serial, "usertowatch" to name.replace(".", "%2E").toUpperCase()!!, "username" to tookuserusername.replace(".", "%2E").toUpperCase()!! , "token" to plainOldText4, "usertowatchalias" to gotuseralias)
                val postdatain = org.json.JSONObject(postdata)
                val client = OkHttpClient()
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, postdatain.toString())
                val urlToSend: String =
                    (firebaseserver +
                            toastornottoast)
                val request = Request.Builder()
                    .url(urlToSend)
                    .post(body)
                    .build()
                // The dialog is shown before the call is enqueued, and the callback receives this
                // activity.
                showloading()
                client.newCall(request).enqueue(AddOrRemoveWatchUserCallback(this))
            }
        }
    }
    fun storeorremovealias(name : String){
        var tookmacminus5mac = ""
        val gotuseralias = findViewById<EditText>(R.id.btn_LU_alias_value)
        // An empty alias field selects removealias; any other text selects storealias.
        val toooremoveornot = if(gotuseralias.text.toString()==""){
            "removealias"
        }else{"storealias"}
        val prefdatadetails = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tookuserusername = prefdatadetails.getString("com.gallanor.danalockde.userusername", "")
        if(tookuserusername!!.length > 0){
            val tookusertoken = prefdatadetails.getString("com.gallanor.danalockde.usertoken", "")
            if(tookusertoken!!.length > 0){
                var tookmac = resources.getString(R.string.dana_blue)
                var tookreversedmac = tookmac.reversed()
                tookreversedmac = tookreversedmac.removeRange(0,5)
                tookmacminus5mac = tookreversedmac.removeRange(0,5)
                tookreversedmac = tookreversedmac.removeRange(5,tookreversedmac.length)
                val newkey = ("LnzPr" + tookreversedmac.reversed() + tookmacminus5mac)
                val cipherkey : AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(newkey)
                val cipherTextIvMac : AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(tookusertoken)
                val plainOldText4 : String = AesCbcWithIntegrity
                    .decryptString(
                        cipherTextIvMac, cipherkey
                    )

                // Unlike the watch-user request, userreal is dot-encoded but not uppercased.
                val postdata = mapOf("username" to tookuserusername.replace(".", "%2E").toUpperCase()!! , "token" to plainOldText4, "userreal" to name.replace(".", "%2E"), "useralias" to gotuseralias.text.toString())
                val postdatain = org.json.JSONObject(postdata)
                val client = OkHttpClient()
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, postdatain.toString())
                val urlToSend: String =
                    (firebaseserver +
                            toooremoveornot)
                val request = Request.Builder()
                    .url(urlToSend)
                    .post(body)
                    .build()
                // No progress dialog is shown for this request.
                client.newCall(request).enqueue(StoreorremovealiasCallback())
            }
        }
    }
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        // The dialog cannot be cancelled by the user, so only hideloading removes it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    fun hideloading(){
        // Does nothing if showloading was never called.
        progressDialog?.dismiss()
    }
}
