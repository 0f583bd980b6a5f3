/*
 * Collects the settings for inviting a guest, an admin or a group to the lock selected in
 * MainActivity.rVkeys, then sends the invite to danaserver. Picker screens hand their choices back
 * through "myprefs" keys ending in "temp": onCreate clears them, and onStart reads them and shows
 * or hides rows for the chosen access level. The Invite button dispatches on accesslevel to one of
 * five invite methods. Each of them decrypts the stored API token and posts JSON with OkHttp.
 * Guest and admin invites chain further calls, creating an account first where needed and ending
 * with a watch request to firebaseserver before the screen closes.
 */
package com.gallanor.danalockde.lockusers

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.emaildomain
import com.gallanor.danalockde.emaildomain_gerda
import com.gallanor.danalockde.firebaseserver
import java.io.IOException
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_lockusersinviteuser.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * All invite state lives in the nullable fields below and in the views. The invite methods read
 * both when Invite is tapped, so a value shown on screen and its matching field must stay in step;
 * onStart and the three selector methods keep them that way.
 */
class LockusersInviteActivity : AppCompatActivity() {

    /**
     * Holds only the most recently created loading dialog. showloading replaces it on every call,
     * so each showloading has to be matched by one hideloading in the request callbacks before the
     * next request starts.
     */
    private var progressDialog: Dialog? = null
    /**
     * One of GUESTWITHACCOUNT, GUESTWITHOUTACCOUNT, KNOWNADMIN, NEWADMIN or GROUP, and set only in
     * onStart from the stored temp value. While it is null or any other string, the name button
     * and the Invite button do nothing.
     */
    var accesslevel: String? = null
    /**
     * PERMANENT, RECURRING or TIMELIMITED, set by the three selector methods. inviteguest and
     * invitegroup treat any value other than RECURRING or TIMELIMITED as permanent access and send
     * no time fields.
     */
    var accessschedule: String? = null
    /**
     * The user or group name that goes into the request URL. onStart sets it from the temp name
     * key, whose default is an empty string, which is why the invite methods compare it with ""
     * before sending.
     */
    var nametoinvite: String? = null
    /**
     * The key refresh interval in seconds, held as a string, for example "900" for the 15-minute
     * option. onStart reads it with a default of "86400", and the invite methods send it as
     * "interval", falling back to "86400" only while it is still null.
     */
    var keyrefreshrate : String? = null
    /**
     * Weekday flags for a recurring schedule. onCreate sets all seven to false before wiring the
     * toggles, and inviteguest and invitegroup turn the true ones into the weekdays string.
     */
    var monday: Boolean? = null
    var tuesday: Boolean? = null
    var wednesday: Boolean? = null
    var thursday: Boolean? = null
    var friday: Boolean? = null
    var saturday: Boolean? = null
    var sunday: Boolean? = null

    /**
     * Wires every control once. Choices made on other screens are applied later in onStart, which
     * Android calls after this method and again on every return to this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersinviteuser)

        // custom header font only outside the gerdalock build
        if ("gerdalock" != "gerdalock")
        {
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val tv = findViewById<TextView>(R.id.lockusersinviteuser_header)
            tv.setTypeface(typeface)
        }

        // Clears the temp keys that the picker screens fill, so each new invite screen starts at
        // the default access level, an empty name and the default interval instead of what an
        // earlier invite left behind. This runs only in onCreate, so choices made in pickers while
        // this screen stays open survive each onStart.
        val sharedPref = getSharedPreferences("myprefs", 0)
        with(sharedPref.edit()) {
            remove("com.gallanor.danalockde.keyintervaltemp")
            remove("com.gallanor.danalockde.accessleveltemp")
            remove("com.gallanor.danalockde.nametoinvitetemp")
            remove("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER")
            // commit writes synchronously, so the removals are in place before onStart reads the
            // same keys right after onCreate.
            commit()
        }

        btn_back_lockusersinviteuser.setOnClickListener {
            finish()
        }

        // No result is read back here. onStart applies whatever accessleveltemp holds once this
        // screen is visible again.
        btn_LU_accesslevel.setOnClickListener {
            val intent = Intent(this, LockusersAccesslevelActivity::class.java)
            startActivity(intent)
        }

        btn_LU_nametoinvite.setOnClickListener {
            // Each access level that invites a named party opens its own list screen.
            // GUESTWITHOUTACCOUNT and NEWADMIN have no list, and onStart also hides and disables
            // this button for them.
            if (accesslevel == "GUESTWITHACCOUNT")
            {
                val intent = Intent(this, LockusersGuestsindomainActivity::class.java)
                startActivity(intent)
            }
            else if (accesslevel == "KNOWNADMIN")
            {
                val intent = Intent(this, LockusersAdminsindomainActivity::class.java)
                startActivity(intent)
            }
            else if (accesslevel == "GROUP")
            {
                val intent = Intent(this, LockusersGroupsindomainActivity::class.java)
                startActivity(intent)
            }

        }

        btn_LU_invite.setOnClickListener {
            // Existing guests and known admins go straight to the lock-user request. A guest
            // without an account and a new admin first get an account created. A group goes to the
            // group endpoint, and a null or unknown accesslevel sends nothing.
            if (accesslevel == "GUESTWITHACCOUNT")
            {
                inviteexistingguest()
            }
            else if (accesslevel == "GUESTWITHOUTACCOUNT")
            {
                inviteguestlink()
            }
            else if (accesslevel == "KNOWNADMIN")
            {
                inviteknownadmin()
            }
            else if (accesslevel == "NEWADMIN")
            {
                invitenewadmin()
            }
            else if (accesslevel == "GROUP")
            {
                invitegroup()
            }
        }

        // Each schedule option can be reached through both its button and its label. Both call the
        // same method, so the state and the colours end up identical either way.
        btn_LU_selector_permanent.setOnClickListener {
            fun_LU_selector_permanent()
        }

        txt_LU_selector_permanent.setOnClickListener {
            fun_LU_selector_permanent()
        }

        btn_LU_selector_recurring.setOnClickListener {
            fun_LU_selector_recurring()
        }

        txt_LU_selector_recurring.setOnClickListener {
            fun_LU_selector_recurring()
        }

        btn_LU_selector_timelimited.setOnClickListener {
            fun_LU_selector_timelimited()
        }

        txt_LU_selector_timelimited.setOnClickListener {
            fun_LU_selector_timelimited()
        }

        //WEEKDAYS
        monday = false
        tuesday = false
        wednesday = false
        thursday = false
        friday = false
        saturday = false
        sunday = false
        // Each weekday toggle flips its flag and swaps the icon. A null flag would also take the
        // else branch and become false, but onCreate has already set them all to false.
        btn_LU_monday.setOnClickListener {
            if (monday == false)
            {
                monday = true
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                monday = false
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_tuesday.setOnClickListener {
            if (tuesday == false)
            {
                tuesday = true
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                tuesday = false
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_wednesday.setOnClickListener {
            if (wednesday == false)
            {
                wednesday = true
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                wednesday = false
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_thursday.setOnClickListener {
            if (thursday == false)
            {
                thursday = true
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                thursday = false
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_friday.setOnClickListener {
            if (friday == false)
            {
                friday = true
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                friday = false
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_saturday.setOnClickListener {
            if (saturday == false)
            {
                saturday = true
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                saturday = false
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }
        btn_LU_sunday.setOnClickListener {
            if (sunday == false)
            {
                sunday = true
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_active)
            }
            else
            {
                sunday = false
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        //DATE
        val cal = Calendar.getInstance()
        // One Calendar is shared by both date pickers and both time pickers, so each dialog opens
        // at the last value picked in any of them; for example, the end-date dialog opens on the
        // start date just chosen. Only the text written into the buttons is used later, because
        // the invite methods parse those texts and never read cal.
        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                                   dayOfMonth: Int) {
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                val myFormat = "dd.MM.yyyy"
                val sdf = SimpleDateFormat(myFormat,  Locale.GERMAN)
                // The dd.MM.yyyy text written here is exactly the pattern inviteguest and
                // invitegroup parse back, so changing one format means changing the parsers as
                // well.
                findViewById<TextView>(R.id.btn_LU_datestart).text = sdf.format(cal.time)
            }
        }
        btn_LU_datestart.setOnClickListener {
            DatePickerDialog(this@LockusersInviteActivity, dateSetListener, cal.get(
                Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        val dateSetListener2 = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int,
                                   dayOfMonth: Int) {
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                val myFormat = "dd.MM.yyyy"
                val sdf = SimpleDateFormat(myFormat,  Locale.GERMAN)
                findViewById<TextView>(R.id.btn_LU_dateend).text = sdf.format(cal.time)
            }
        }
        btn_LU_dateend.setOnClickListener {
        DatePickerDialog(this@LockusersInviteActivity, dateSetListener2, cal.get(
            Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        //TIME
        val timeSetListener = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
                // Hour and minute go into the same shared calendar. The dialogs open in 24-hour
                // mode, and the HH:mm text is what the invite methods strip of ":" and compare as
                // a number.
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                val myFormat = "HH:mm"
                val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
                findViewById<TextView>(R.id.btn_LU_timestart).text = sdf.format(cal.time)
            }
        }
        btn_LU_timestart.setOnClickListener {
        TimePickerDialog(this@LockusersInviteActivity, timeSetListener, cal.get(
            Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }
        val timeSetListener2 = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                val myFormat = "HH:mm"
                val sdf = SimpleDateFormat(myFormat,  Locale.GERMAN)
                findViewById<TextView>(R.id.btn_LU_timeend).text = sdf.format(cal.time)
            }
        }
        btn_LU_timeend.setOnClickListener {
        TimePickerDialog(this@LockusersInviteActivity, timeSetListener2, cal.get(
            Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }

        // The screen starts in permanent mode, which hides the date, time and weekday controls
        // until another schedule is picked.
        fun_LU_selector_permanent()

        //KEY REFRESH RATE
        btn_LU_keyinterval.setOnClickListener {
            // Puts the current interval under keyintervaltemp before the picker opens. onStart
            // reads the same key back whenever this screen returns.
            if (keyrefreshrate != null)
            {
                with(sharedPref.edit()) {
                    putString("com.gallanor.danalockde.keyintervaltemp", keyrefreshrate)
                    commit()
                }
            }
            val intent = Intent(this, LockusersKeyIntervalActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * Runs on first display and every time a picker screen closes, reapplying all stored choices.
     * The lock check further down can return early, and then everything after it is skipped.
     */
    override fun onStart() {
        super.onStart()

        val sharedPref = getSharedPreferences("myprefs",0)
        // A missing key yields "86400", so a fresh screen shows the 24-hour label. Each branch
        // matches one fixed value: 900 s is 15 minutes, 3600 is one hour, 604800 is seven days,
        // 2678400 is thirty-one days, 16070400 is six times that and 31536000 is 365 days. Any
        // other value leaves the label as it was.
        keyrefreshrate = sharedPref.getString("com.gallanor.danalockde.keyintervaltemp","86400")
        if (keyrefreshrate == "900") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_15min)
        } else if (keyrefreshrate == "3600") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_1hour)
        } else if (keyrefreshrate == "86400") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_24hours)
        } else if (keyrefreshrate == "604800") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_1week)
        } else if (keyrefreshrate == "2678400") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_1month)
        } else if (keyrefreshrate == "16070400") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_6month)
        } else if (keyrefreshrate == "31536000") {
            findViewById<TextView>(R.id.btn_LU_keyinterval_value).text =  resources.getString(R.string.interval_1year)
        }

        val nametoinvitetemp = sharedPref.getString("com.gallanor.danalockde.nametoinvitetemp","")
        // DUMMY.USER works as a marker: the actual name is then stored under a second key with the
        // marker as suffix. If that second key is empty, nametoinvite and the label keep their
        // previous values.
        if (nametoinvitetemp == "DUMMY.USER")
        {
            val nametoinvitetemp = sharedPref.getString("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER","")
            if (nametoinvitetemp != "") {
                nametoinvite = nametoinvitetemp
                findViewById<TextView>(R.id.btn_LU_nametoinvite_value).text = nametoinvitetemp
            }
        }
        else
        {
            nametoinvite = nametoinvitetemp
            findViewById<TextView>(R.id.btn_LU_nametoinvite_value).text = nametoinvitetemp
            // The name is shown as it is first, then replaced by a stored alias when a UserAlias_
            // key matches. The comparison turns every "." of the name into "%2E" and upper-cases
            // it, so the name "a.b" matches the key suffix "A%2EB". addorremovewatchuser encodes
            // usertowatch the same way.
            for ((key, value) in sharedPref.all) {
                if (key.contains("UserAlias_")) {
                    val username = key!!.replace("com.gallanor.danalockde.UserAlias_", "")
                    if (nametoinvitetemp.replace(".", "%2E").toUpperCase() == username)
                    {
                        findViewById<TextView>(R.id.btn_LU_nametoinvite_value).text = value.toString()
                    }
                }
            }
        }


        // get keyVersion
        if(MainActivity.rVkeys.isEmpty()) {
            // With no selected lock this returns before the access-level block. accesslevel then
            // stays as it was (null on a fresh screen), and the Invite button does nothing.
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()
            return; }
        // rVkeys_selected indexes the list of lock serials. The element is cast to String and used
        // as the lock id in the request URLs.
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected)
        val sVSerialKey = serial as String
        for (key in MainActivity.mKeys) {
            if (key.deviceId.toUpperCase() == sVSerialKey.toUpperCase()) {
                var keyVersion = key.type
                keyVersion = DLKey.DLKeyType.V3
            }
        }


        // Rows are hidden through alpha and the enabled flag rather than View visibility, so
        // hidden rows keep their space in the layout. An empty value means nothing was picked yet
        // and falls back to GUESTWITHACCOUNT. Any unrecognised value leaves both the layout and
        // accesslevel unchanged.
        val accessleveltemp = sharedPref.getString("com.gallanor.danalockde.accessleveltemp","")
        if (accessleveltemp == "")
        {
            findViewById<TextView>(R.id.btn_LU_accesslevel_value).setText(R.string.accesslevel_GUESTWITHACCOUNT)
            accesslevel = "GUESTWITHACCOUNT"
            btn_LU_accesslevel_linebreak.alpha = 1F
            btn_LU_nametoinvite.isEnabled = true
            btn_LU_nametoinvite.alpha = 1F
            btn_LU_nametoinvite_arrow.alpha = 1F
            btn_LU_nametoinvite_value.alpha = 1F
            txt_LU_accessschedule.alpha = 1F
            txt_LU_accessschedule_linebreak.alpha = 1F
            btn_LU_selector_recurring.isEnabled = true
            btn_LU_selector_recurring.alpha = 1F
            btn_LU_selector_permanent.isEnabled = true
            btn_LU_selector_permanent.alpha = 1F
            btn_LU_selector_timelimited.isEnabled = true
            btn_LU_selector_timelimited.alpha = 1F
            txt_LU_selector_recurring.isEnabled = true
            txt_LU_selector_recurring.alpha = 1F
            txt_LU_selector_permanent.isEnabled = true
            txt_LU_selector_permanent.alpha = 1F
            txt_LU_selector_timelimited.isEnabled = true
            txt_LU_selector_timelimited.alpha = 1F
            // The three new-admin fields are made transparent and disabled, and elevation -1 draws
            // them beneath views at the default elevation. Only the NEWADMIN branch sets their
            // elevation back to 0.
            txt_LU_newadmin_email.isEnabled = false
            txt_LU_newadmin_email.alpha = 0F
            txt_LU_newadmin_password.isEnabled = false
            txt_LU_newadmin_password.alpha = 0F
            txt_LU_newadmin_passwordconfirm.isEnabled = false
            txt_LU_newadmin_passwordconfirm.alpha = 0F
            txt_LU_newadmin_email.elevation = -1F
            txt_LU_newadmin_password.elevation = -1F
            txt_LU_newadmin_passwordconfirm.elevation = -1F
            btn_LU_notifyme.alpha = 1F
            switch_LU_notifyme.isEnabled = true
            switch_LU_notifyme.alpha = 1F
            btn_LU_notifyme_linebreak.alpha = 1F
            btn_LU_allowremote.alpha = 1F
            switch_LU_allowremote.isEnabled = true
            switch_LU_allowremote.alpha = 1F
            btn_LU_allowremote_linebreak.alpha = 1F
            btn_LU_keyinterval.isEnabled = true
            btn_LU_keyinterval.alpha = 1F
            btn_LU_keyinterval_arrow.alpha = 1F
            btn_LU_keyinterval_value.alpha = 1F

        }
        else if (accessleveltemp == "GUESTWITHOUTACCOUNT")
        {
            findViewById<TextView>(R.id.btn_LU_accesslevel_value).setText(R.string.accesslevel_GUESTWITHOUTACCOUNT)
            accesslevel = "GUESTWITHOUTACCOUNT"
            // A guest without an account gets a generated user name, so the name row is hidden and
            // disabled. The schedule, notify, remote and interval rows stay available.
            btn_LU_accesslevel_linebreak.alpha = 0F
            btn_LU_nametoinvite.isEnabled = false
            btn_LU_nametoinvite.alpha = 0F
            btn_LU_nametoinvite_arrow.alpha = 0F
            btn_LU_nametoinvite_value.alpha = 0F
            txt_LU_accessschedule.alpha = 1F
            txt_LU_accessschedule_linebreak.alpha = 1F
            btn_LU_selector_recurring.isEnabled = true
            btn_LU_selector_recurring.alpha = 1F
            btn_LU_selector_permanent.isEnabled = true
            btn_LU_selector_permanent.alpha = 1F
            btn_LU_selector_timelimited.isEnabled = true
            btn_LU_selector_timelimited.alpha = 1F
            txt_LU_selector_recurring.isEnabled = true
            txt_LU_selector_recurring.alpha = 1F
            txt_LU_selector_permanent.isEnabled = true
            txt_LU_selector_permanent.alpha = 1F
            txt_LU_selector_timelimited.isEnabled = true
            txt_LU_selector_timelimited.alpha = 1F
            txt_LU_newadmin_email.isEnabled = false
            txt_LU_newadmin_email.alpha = 0F
            txt_LU_newadmin_password.isEnabled = false
            txt_LU_newadmin_password.alpha = 0F
            txt_LU_newadmin_passwordconfirm.isEnabled = false
            txt_LU_newadmin_passwordconfirm.alpha = 0F
            txt_LU_newadmin_email.elevation = -1F
            txt_LU_newadmin_password.elevation = -1F
            txt_LU_newadmin_passwordconfirm.elevation = -1F
            btn_LU_notifyme.alpha = 1F
            switch_LU_notifyme.isEnabled = true
            switch_LU_notifyme.alpha = 1F
            btn_LU_notifyme_linebreak.alpha = 1F
            btn_LU_allowremote.alpha = 1F
            switch_LU_allowremote.isEnabled = true
            switch_LU_allowremote.alpha = 1F
            btn_LU_allowremote_linebreak.alpha = 1F
            btn_LU_keyinterval.isEnabled = true
            btn_LU_keyinterval.alpha = 1F
            btn_LU_keyinterval_arrow.alpha = 1F
            btn_LU_keyinterval_value.alpha = 1F
        }
        else if (accessleveltemp == "KNOWNADMIN")
        {
            findViewById<TextView>(R.id.btn_LU_accesslevel_value).setText(R.string.accesslevel_KNOWNADMIN)
            accesslevel = "KNOWNADMIN"
            btn_LU_accesslevel_linebreak.alpha = 1F
            btn_LU_nametoinvite.isEnabled = true
            btn_LU_nametoinvite.alpha = 1F
            btn_LU_nametoinvite_arrow.alpha = 1F
            btn_LU_nametoinvite_value.alpha = 1F
            // Known admins get no schedule: the selector rows are hidden, and
            // fun_LU_selector_permanent is called so that accessschedule cannot stay RECURRING or
            // TIMELIMITED from an earlier choice. That call also hides the date and time controls.
            txt_LU_accessschedule.alpha = 0F
            txt_LU_accessschedule_linebreak.alpha = 0F
            btn_LU_selector_recurring.isEnabled = false
            btn_LU_selector_recurring.alpha = 0F
            btn_LU_selector_permanent.isEnabled = false
            btn_LU_selector_permanent.alpha = 0F
            btn_LU_selector_timelimited.isEnabled = false
            btn_LU_selector_timelimited.alpha = 0F
            fun_LU_selector_permanent()
            txt_LU_selector_recurring.isEnabled = false
            txt_LU_selector_recurring.alpha = 0F
            txt_LU_selector_permanent.isEnabled = false
            txt_LU_selector_permanent.alpha = 0F
            txt_LU_selector_timelimited.isEnabled = false
            txt_LU_selector_timelimited.alpha = 0F
            txt_LU_newadmin_email.isEnabled = false
            txt_LU_newadmin_email.alpha = 0F
            txt_LU_newadmin_password.isEnabled = false
            txt_LU_newadmin_password.alpha = 0F
            txt_LU_newadmin_passwordconfirm.isEnabled = false
            txt_LU_newadmin_passwordconfirm.alpha = 0F
            txt_LU_newadmin_email.elevation = -1F
            txt_LU_newadmin_password.elevation = -1F
            txt_LU_newadmin_passwordconfirm.elevation = -1F
            btn_LU_notifyme.alpha = 1F
            switch_LU_notifyme.isEnabled = true
            switch_LU_notifyme.alpha = 1F
            btn_LU_notifyme_linebreak.alpha = 1F
            btn_LU_allowremote.alpha = 1F
            switch_LU_allowremote.isEnabled = true
            switch_LU_allowremote.alpha = 1F
            btn_LU_allowremote_linebreak.alpha = 1F
            btn_LU_keyinterval.isEnabled = true
            btn_LU_keyinterval.alpha = 1F
            btn_LU_keyinterval_arrow.alpha = 1F
            btn_LU_keyinterval_value.alpha = 1F
        }
        else if (accessleveltemp == "NEWADMIN")
        {
            findViewById<TextView>(R.id.btn_LU_accesslevel_value).setText(R.string.accesslevel_NEWADMIN)
            accesslevel = "NEWADMIN"
            btn_LU_accesslevel_linebreak.alpha = 0F
            btn_LU_nametoinvite.isEnabled = false
            btn_LU_nametoinvite.alpha = 0F
            btn_LU_nametoinvite_arrow.alpha = 0F
            btn_LU_nametoinvite_value.alpha = 0F
            txt_LU_accessschedule.alpha = 0F
            txt_LU_accessschedule_linebreak.alpha = 0F
            btn_LU_selector_recurring.isEnabled = false
            btn_LU_selector_recurring.alpha = 0F
            btn_LU_selector_permanent.isEnabled = false
            btn_LU_selector_permanent.alpha = 0F
            btn_LU_selector_timelimited.isEnabled = false
            btn_LU_selector_timelimited.alpha = 0F
            fun_LU_selector_permanent()
            txt_LU_selector_recurring.isEnabled = false
            txt_LU_selector_recurring.alpha = 0F
            txt_LU_selector_permanent.isEnabled = false
            txt_LU_selector_permanent.alpha = 0F
            txt_LU_selector_timelimited.isEnabled = false
            txt_LU_selector_timelimited.alpha = 0F
            // Only NEWADMIN shows the e-mail and password fields, which invitenewadmin validates
            // and reads, and only this branch restores their elevation to 0.
            txt_LU_newadmin_email.isEnabled = true
            txt_LU_newadmin_email.alpha = 1F
            txt_LU_newadmin_password.isEnabled = true
            txt_LU_newadmin_password.alpha = 1F
            txt_LU_newadmin_passwordconfirm.isEnabled = true
            txt_LU_newadmin_passwordconfirm.alpha = 1F
            txt_LU_newadmin_email.elevation = 0F
            txt_LU_newadmin_password.elevation = 0F
            txt_LU_newadmin_passwordconfirm.elevation = 0F
            btn_LU_notifyme.alpha = 1F
            switch_LU_notifyme.isEnabled = true
            switch_LU_notifyme.alpha = 1F
            btn_LU_notifyme_linebreak.alpha = 1F
            btn_LU_allowremote.alpha = 1F
            switch_LU_allowremote.isEnabled = true
            switch_LU_allowremote.alpha = 1F
            btn_LU_allowremote_linebreak.alpha = 1F
            btn_LU_keyinterval.isEnabled = true
            btn_LU_keyinterval.alpha = 1F
            btn_LU_keyinterval_arrow.alpha = 1F
            btn_LU_keyinterval_value.alpha = 1F
        }
        else if (accessleveltemp == "GROUP")
        {
            findViewById<TextView>(R.id.btn_LU_accesslevel_value).setText(R.string.accesslevel_GROUP)
            accesslevel = "GROUP"
            btn_LU_accesslevel_linebreak.alpha = 1F
            btn_LU_nametoinvite.isEnabled = true
            btn_LU_nametoinvite.alpha = 1F
            btn_LU_nametoinvite_arrow.alpha = 1F
            btn_LU_nametoinvite_value.alpha = 1F
            txt_LU_accessschedule.alpha = 1F
            txt_LU_accessschedule_linebreak.alpha = 1F
            btn_LU_selector_recurring.isEnabled = true
            btn_LU_selector_recurring.alpha = 1F
            btn_LU_selector_permanent.isEnabled = true
            btn_LU_selector_permanent.alpha = 1F
            btn_LU_selector_timelimited.isEnabled = true
            btn_LU_selector_timelimited.alpha = 1F
            txt_LU_selector_recurring.isEnabled = true
            txt_LU_selector_recurring.alpha = 1F
            txt_LU_selector_permanent.isEnabled = true
            txt_LU_selector_permanent.alpha = 1F
            txt_LU_selector_timelimited.isEnabled = true
            txt_LU_selector_timelimited.alpha = 1F
            txt_LU_newadmin_email.isEnabled = false
            txt_LU_newadmin_email.alpha = 0F
            txt_LU_newadmin_password.isEnabled = false
            txt_LU_newadmin_password.alpha = 0F
            txt_LU_newadmin_passwordconfirm.isEnabled = false
            txt_LU_newadmin_passwordconfirm.alpha = 0F
            txt_LU_newadmin_email.elevation = -1F
            txt_LU_newadmin_password.elevation = -1F
            txt_LU_newadmin_passwordconfirm.elevation = -1F
            // Groups keep the name, schedule and interval rows but lose the notify and remote
            // switches. This matches invitegroup, whose JSON has no watch or remote fields.
            btn_LU_notifyme.alpha = 0F
            switch_LU_notifyme.isEnabled = false
            switch_LU_notifyme.alpha = 0F
            btn_LU_notifyme_linebreak.alpha = 0F
            btn_LU_allowremote.alpha = 0F
            switch_LU_allowremote.isEnabled = false
            switch_LU_allowremote.alpha = 0F
            btn_LU_allowremote_linebreak.alpha = 0F
            btn_LU_keyinterval.isEnabled = true
            btn_LU_keyinterval.alpha = 1F
            btn_LU_keyinterval_arrow.alpha = 1F
            btn_LU_keyinterval_value.alpha = 1F
        }
    }

    /**
     * Each selector method sets accessschedule, highlights its own label in the primary text
     * colour and greys the other two, then shows or hides the schedule controls. Permanent hides
     * dates, weekdays and times; values already picked stay in the buttons but are not sent.
     */
    fun fun_LU_selector_permanent()
    {
        accessschedule = "PERMANENT"
        txt_LU_selector_permanent.setTextColor(this.resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_recurring.setTextColor(this.resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(this.resources.getColor(R.color.dana_darkgreylight))
        btn_LU_datestart.alpha = 0F
        btn_LU_datestart.isEnabled = false
        btn_LU_dateend.alpha = 0F
        btn_LU_dateend.isEnabled = false
        btn_LU_monday.alpha = 0F
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0F
        btn_LU_tuesday.alpha = 0F
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0F
        btn_LU_wednesday.alpha = 0F
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0F
        btn_LU_thursday.alpha = 0F
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0F
        btn_LU_friday.alpha = 0F
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0F
        btn_LU_saturday.alpha = 0F
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0F
        btn_LU_sunday.alpha = 0F
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0F
        btn_LU_timestart.alpha = 0F
        btn_LU_timestart.isEnabled = false
        btn_LU_timeend.alpha = 0F
        btn_LU_timeend.isEnabled = false
    }

    /**
     * Recurring shows the date range, all seven weekday toggles and the daily time window, and
     * inviteguest and invitegroup require all of them before sending.
     */
    fun fun_LU_selector_recurring()
    {
        accessschedule = "RECURRING"
        txt_LU_selector_recurring.setTextColor(this.resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(this.resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(this.resources.getColor(R.color.dana_darkgreylight))
        btn_LU_datestart.alpha = 1F
        btn_LU_datestart.isEnabled = true
        btn_LU_dateend.alpha = 1F
        btn_LU_dateend.isEnabled = true
        btn_LU_monday.alpha = 1F
        btn_LU_monday.isEnabled = true
        txt_LU_monday.alpha = 1F
        btn_LU_tuesday.alpha = 1F
        btn_LU_tuesday.isEnabled = true
        txt_LU_tuesday.alpha = 1F
        btn_LU_wednesday.alpha = 1F
        btn_LU_wednesday.isEnabled = true
        txt_LU_wednesday.alpha = 1F
        btn_LU_thursday.alpha = 1F
        btn_LU_thursday.isEnabled = true
        txt_LU_thursday.alpha = 1F
        btn_LU_friday.alpha = 1F
        btn_LU_friday.isEnabled = true
        txt_LU_friday.alpha = 1F
        btn_LU_saturday.alpha = 1F
        btn_LU_saturday.isEnabled = true
        txt_LU_saturday.alpha = 1F
        btn_LU_sunday.alpha = 1F
        btn_LU_sunday.isEnabled = true
        txt_LU_sunday.alpha = 1F
        btn_LU_timestart.alpha = 1F
        btn_LU_timestart.isEnabled = true
        btn_LU_timeend.alpha = 1F
        btn_LU_timeend.isEnabled = true
    }

    /**
     * Time-limited shows the date and time pickers but hides the weekdays, because the start and
     * end instants are each built from a date plus a time.
     */
    fun fun_LU_selector_timelimited()
    {
        accessschedule = "TIMELIMITED"
        txt_LU_selector_timelimited.setTextColor(this.resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(this.resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_recurring.setTextColor(this.resources.getColor(R.color.dana_darkgreylight))
        btn_LU_datestart.alpha = 1F
        btn_LU_datestart.isEnabled = true
        btn_LU_dateend.alpha = 1F
        btn_LU_dateend.isEnabled = true
        btn_LU_monday.alpha = 0F
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0F
        btn_LU_tuesday.alpha = 0F
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0F
        btn_LU_wednesday.alpha = 0F
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0F
        btn_LU_thursday.alpha = 0F
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0F
        btn_LU_friday.alpha = 0F
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0F
        btn_LU_saturday.alpha = 0F
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0F
        btn_LU_sunday.alpha = 0F
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0F
        btn_LU_timestart.alpha = 1F
        btn_LU_timestart.isEnabled = true
        btn_LU_timeend.alpha = 1F
        btn_LU_timeend.isEnabled = true
    }

    //-------------------- INVITE USERS ----------------------
    fun inviteguestlink()
    {
        // get settings
        var sharedPref = getSharedPreferences("myprefs",0)
        // Creates a fresh guest account, then passes it to inviteguest with createlink true so
        // that its credentials can be shared. When no username or token is stored, nothing is sent
        // and no message appears.
        val username = sharedPref.getString("com.gallanor.danalockde.userusername","")
        if (username.length > 0)
        {
            val usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken","")
            if (usertoken.length > 0)
            {
                // decrypt token for API
                val tokenpw = resources.getString(R.string.dana_blue).reversed()
                // The passphrase is built from a string resource: reversed, first five characters
                // dropped (pw1); iv is pw1 without its first five; pw2 is pw1's first five. The
                // result is a fixed prefix, then pw2 reversed, then iv. removeRange throws unless
                // the resource has at least ten characters.
                val pw1 = tokenpw.removeRange(0,5)
                val iv = pw1.removeRange(0,5)
                val slen = pw1.length
                val pw2 = pw1.removeRange(5,slen)
                val pm = "LnzPr".plus(pw2.reversed().plus(iv))
                // keys derives the secret keys from that passphrase. The stored usertoken string
                // is parsed into ciphertext, IV and MAC and decrypted into the token sent as the
                // Bearer value. Every invite method and addorremovewatchuser repeat these steps
                // identically.
                val keysDecrypt: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(pm)
                val encryptionMap: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val userusertoken = AesCbcWithIntegrity.decryptString(encryptionMap, keysDecrypt)

                // create random user
                val guestusername = username.replace("@","").plus(generateRandomString(3)) //remove @ from the own username
                // The guest name is the user's own username without "@" plus
                // generateRandomString(3), which yields four characters. The password comes from
                // generateRandomString(9), which yields ten. Both are captured by the callback
                // because inviteguest needs them after the account request succeeds.
                val password = generateRandomString(9)

                //create invite
                val jsonObjectuser = JSONObject(mapOf("password" to password,
                    "role" to "U"))
                // The body carries the generated password and the role code "U". The account to
                // create is named only in the URL path.
                val requestBodyuser = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjectuser.toString())
                var requesttext = ""
                // The URL is the server address, the user path and the guest name with a domain
                // suffix appended, so the created account name takes the form of an e-mail
                // address.
                if ("gerdalock" == "gerdalock") {
                    requesttext = danaserver + "/ekey/v2/users/" + guestusername + emaildomain_gerda }
                else {
                    requesttext = danaserver + "/ekey/v2/users/" + guestusername + emaildomain }
                val clientuser = OkHttpClient()
                val requestuser = Request.Builder()
                    .url(requesttext)
                    .post(requestBodyuser)
                    .addHeader("Authorization", "Bearer ".plus(userusertoken))
                    .build()
                // showloading blocks the screen with a non-cancelable dialog until a callback
                // hides it. OkHttp runs the callbacks on a background thread, so all UI work in
                // them is wrapped in runOnUiThread.
                showloading()
                clientuser.newCall(requestuser).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersInviteActivity, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Only the status code is needed, so it is read and the response is closed
                        // before switching threads. 200, 201 and 204 count as success; any other
                        // code is shown on its own as a toast.
                        val code = response.code()
                        response.close()
                        runOnUiThread {
                            hideloading()
                            if (code != 200 && code != 201 && code != 204) {
                                Toast.makeText(this@LockusersInviteActivity, code.toString(), Toast.LENGTH_LONG).show()
                            } else {
                                // On success, the created account's name (with its domain suffix) and password go to
                                // inviteguest, which adds the new account to the lock and then
                                // shares the credentials.
                                inviteguest(guestusername + (if ("gerdalock" == "gerdalock") emaildomain_gerda else emaildomain), password, true)
                            }
                        }
                    }
                })
            }
        }
    }

    fun inviteexistingguest()
    {
        // An empty name means no guest was picked, so a toast is shown and nothing is sent. An
        // existing guest has no password to share, so the password is passed as empty with
        // createlink false.
        if (nametoinvite == "") { Toast.makeText(this,R.string.noguestusername, Toast.LENGTH_LONG).show(); return }
        inviteguest(nametoinvite!!,"",false)
    }

    /**
     * Adds a user to the selected lock with the chosen schedule. It is used both for existing
     * guests and for accounts just created by inviteguestlink.
     */
    fun inviteguest(name : String, password : String, createlink : Boolean)
    {
        // The lock check is repeated because this method can also be reached from the
        // inviteguestlink callback, not only from the Invite button.
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()
            return; }
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected)
        val sVSerialKey = serial as String

        // get settings
        var sharedPref = getSharedPreferences("myprefs",0)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername","")
        if (username.length > 0)
        {
            val usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken","")
            if (usertoken.length > 0)
            {

                // decrypt token for API
                val tokenpw = resources.getString(R.string.dana_blue).reversed()
                val pw1 = tokenpw.removeRange(0,5)
                val iv = pw1.removeRange(0,5)
                val slen = pw1.length
                val pw2 = pw1.removeRange(5,slen)
                val pm = "LnzPr".plus(pw2.reversed().plus(iv))
                val keysDecrypt: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(pm)
                val encryptionMap: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val userusertoken = AesCbcWithIntegrity.decryptString(encryptionMap, keysDecrypt)

                // watch and remote are sent as 1 or 0 according to the two switches. interval
                // starts at "86400" and is replaced by keyrefreshrate whenever that field is not
                // null.
                var sVwatch = 0; var sVremote = 0; var accessrefreshrate = "86400"
                val switch1 = findViewById<Switch>(R.id.switch_LU_notifyme)
                if (switch1.isChecked) { sVwatch = 1 } else { sVwatch = 0 }
                val switch2 = findViewById<Switch>(R.id.switch_LU_allowremote)
                if (switch2.isChecked) { sVremote = 1 } else { sVremote = 0 }
                if (keyrefreshrate != null) { accessrefreshrate = keyrefreshrate.toString() }
                var jsonObjectgroup = JSONObject()
                // There are three payloads. RECURRING adds weekdays, a daily window and a date
                // range; TIMELIMITED adds start and end instants; anything else sends only watch,
                // remote, interval and timezone. Every failed check shows a toast and returns
                // before any request is built.
                if (accessschedule == "RECURRING")
                {
                    //weekdays
                    var weekdays: String = ""
                    var monday_value: String = ""
                    var tuesday_value: String = ""
                    var wednesday_value: String = ""
                    var thursday_value: String = ""
                    var friday_value: String = ""
                    var saturday_value: String = ""
                    var sunday_value: String = ""
                    // Days are joined Sunday first, each followed by a space. With Monday and
                    // Friday selected this gives "mon fri ", and cutting the last character leaves
                    // "mon fri". The empty check comes first, so substring never sees a zero
                    // length.
                    if (sunday == true) { sunday_value = "sun " }
                    if (monday == true) { monday_value = "mon " }
                    if (tuesday == true) { tuesday_value = "tue " }
                    if (wednesday == true) { wednesday_value = "wed " }
                    if (thursday == true) { thursday_value = "thu " }
                    if (friday == true) { friday_value = "fri " }
                    if (saturday == true) { saturday_value = "sat " }
                    weekdays = sunday_value + monday_value + tuesday_value + wednesday_value + thursday_value + friday_value + saturday_value
                    if (weekdays == "") { Toast.makeText(this,R.string.noweekday, Toast.LENGTH_LONG).show(); return }
                    weekdays = weekdays.substring(0, weekdays.length-1)
                    //time
                    if (findViewById<TextView>(R.id.btn_LU_timestart).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                    // timestart and timeend stay as the button texts, for example "08:30", and are
                    // sent unchanged as dailystart and dailyend.
                    var timestart = findViewById<TextView>(R.id.btn_LU_timestart).text
                    if (findViewById<TextView>(R.id.btn_LU_timeend).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                    var timeend = findViewById<TextView>(R.id.btn_LU_timeend).text
                    //date
                    if (findViewById<TextView>(R.id.btn_LU_datestart).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                    if (findViewById<TextView>(R.id.btn_LU_dateend).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                    // This parser uses the default locale and time zone, so each date becomes
                    // local midnight, and dividing the milliseconds by 1000 gives Unix seconds.
                    // Because both values are midnights, choosing the same day for start and end
                    // gives equal values, which the >= check rejects.
                    val sdf = SimpleDateFormat("dd.MM.yyyy")
                    val mDate = sdf.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString())
                    val timestampstart = mDate.time / 1000
                    val mDate2 = sdf.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString())
                    val timestampend = mDate2.time / 1000
                    if (timestampstart >= timestampend) { Toast.makeText(this,R.string.novaliddate, Toast.LENGTH_LONG).show(); return }
                    // validate time from & to
                    var fromtime : Int
                    // Removing ":" turns "08:30" into 830 and "17:00" into 1700, so a plain
                    // integer comparison orders times within one day, and 830 < 1700 passes. An
                    // unparsable text becomes 0. A window that does not end after it starts, such
                    // as 1700 to 830, is rejected.
                    try { fromtime = timestart.toString().replace(":","").toInt() } catch (e: NumberFormatException) { println("Could not parse $e"); fromtime = 0 }
                    var totime : Int
                    try { totime = timeend.toString().replace(":","").toInt() } catch (e: NumberFormatException) { println("Could not parse $e");totime = 0 }
                    if (fromtime >= totime) { Toast.makeText(this,R.string.novalidtime, Toast.LENGTH_LONG).show(); return }

                    // start and end are Long seconds, while dailystart and dailyend are the texts.
                    // timezone is always the fixed string Europe/Copenhagen.
                    jsonObjectgroup = JSONObject(mapOf("watch" to sVwatch,
                        "remote" to sVremote,
                        "interval" to accessrefreshrate,
                        "weekdays" to weekdays,
                        "dailystart" to timestart,
                        "dailyend" to timeend,
                        "start" to timestampstart,
                        "end" to timestampend,
                        "timezone" to "Europe/Copenhagen"))
                }
                else if (accessschedule == "TIMELIMITED")
                {
                    //date
                    if (findViewById<TextView>(R.id.btn_LU_datestart).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                    if (findViewById<TextView>(R.id.btn_LU_dateend).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                    if (findViewById<TextView>(R.id.btn_LU_timestart).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                    if (findViewById<TextView>(R.id.btn_LU_timeend).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                    // The date and time texts are joined with a space and parsed as one local
                    // instant. Start and end may therefore fall on the same day as long as the end
                    // time is later, for example 09:00 to 17:00.
                    val ds = SimpleDateFormat("dd.MM.yyyy HH:mm")
                    val mDate = ds.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString() + " " + findViewById<TextView>(R.id.btn_LU_timestart).text.toString())
                    val timestampstart = mDate.time / 1000
                    val mDate2 = ds.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString() + " " + findViewById<TextView>(R.id.btn_LU_timeend).text.toString())
                    val timestampend = mDate2.time / 1000
                    if (timestampstart >= timestampend) { Toast.makeText(this,R.string.novaliddate, Toast.LENGTH_LONG).show(); return }

                    jsonObjectgroup = JSONObject(mapOf("watch" to sVwatch,
                        "remote" to sVremote,
                        "interval" to accessrefreshrate,
                        "start" to timestampstart,
                        "end" to timestampend,
                        "timezone" to "Europe/Copenhagen"))
                }
                else
                {
                    // Permanent access carries no time fields, so no start, end, daily window or
                    // weekdays are sent.
                    jsonObjectgroup = JSONObject(mapOf("watch" to sVwatch,
                        "remote" to sVremote,
                        "interval" to accessrefreshrate,
                        "timezone" to "Europe/Copenhagen"))
                }

                //create invite
                val requesttext = danaserver + "/ekey/v2/locks/" + sVSerialKey + "/users/" + name
                // The user name goes into the path unescaped, right after the lock serial, and the
                // body is the schedule JSON built above.
                val requestBodyuser = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjectgroup.toString())
                val clientuser = OkHttpClient()
                val requestuser = Request.Builder()
                    .url(requesttext)
                    .post(requestBodyuser)
                    .addHeader("Authorization", "Bearer ".plus(userusertoken))
                    .build()
                showloading()
                clientuser.newCall(requestuser).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersInviteActivity, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        response.close()
                        runOnUiThread {
                            hideloading()
                            if (code != 200 && code != 201 && code != 204) {
                                Toast.makeText(this@LockusersInviteActivity, code.toString(), Toast.LENGTH_LONG).show()
                            } else {
                                // share the credentials of a newly created guest
                                if (createlink) {
                                    // Only a freshly generated guest has credentials to share. The
                                    // name and password, one per line, go as text/plain to a
                                    // system chooser that has no title. The watch request below
                                    // still runs, and its answer closes this screen.
                                    val shareintent = Intent(Intent.ACTION_SEND)
                                    shareintent.type = "text/plain"
                                    shareintent.putExtra(Intent.EXTRA_TEXT, name + "\n" + password)
                                    startActivity(Intent.createChooser(shareintent, null))
                                }
                                // Adds or removes the notification watch for this user according
                                // to the notify switch. Passing true makes that call close the
                                // activity when it gets an answer.
                                addorremovewatchuser(sVSerialKey, name, true)
                            }
                        }
                    }
                })
            }
        }

    }

    fun invitenewadmin()
    {
        // The checks run in a fixed order and stop at the first failure, each with its own toast:
        // empty e-mail, e-mail format, empty password, empty confirmation, mismatch, then length.
        // The length check counts characters, so six characters are rejected and seven pass.
        if (findViewById<EditText>(R.id.txt_LU_newadmin_email).text.toString() == "") { Toast.makeText(this,R.string.invalidemail, Toast.LENGTH_LONG).show(); return }
        if (! isEmailValid(findViewById<EditText>(R.id.txt_LU_newadmin_email).text.toString())) { Toast.makeText(this,R.string.invalidemail, Toast.LENGTH_LONG).show(); return }
        if (findViewById<EditText>(R.id.txt_LU_newadmin_password).text.toString() == "") { Toast.makeText(this,R.string.nopassword, Toast.LENGTH_LONG).show(); return }
        if (findViewById<EditText>(R.id.txt_LU_newadmin_passwordconfirm).text.toString() == "") { Toast.makeText(this,R.string.nopassword, Toast.LENGTH_LONG).show(); return }
        if (findViewById<EditText>(R.id.txt_LU_newadmin_password).text.toString() != findViewById<EditText>(R.id.txt_LU_newadmin_passwordconfirm).text.toString()) { Toast.makeText(this,R.string.passwordnotmatch, Toast.LENGTH_LONG).show(); return }
        if (findViewById<EditText>(R.id.txt_LU_newadmin_password).text.length < 7) { Toast.makeText(this,R.string.passwordmin7char, Toast.LENGTH_LONG).show(); return }

        // These two values are read once and then used by both the account request and
        // inviteadmin, so editing the fields afterwards does not change a request already on its
        // way.
        val adminuser = findViewById<EditText>(R.id.txt_LU_newadmin_email).text.toString()
        val adminpw = findViewById<EditText>(R.id.txt_LU_newadmin_password).text.toString()

        // get settings
        var sharedPref = getSharedPreferences("myprefs",0)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername","")
        if (username.length > 0)
        {
            val usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken","")
            if (usertoken.length > 0)
            {
                // decrypt token for API
                val tokenpw = resources.getString(R.string.dana_blue).reversed()
                val pw1 = tokenpw.removeRange(0,5)
                val iv = pw1.removeRange(0,5)
                val slen = pw1.length
                val pw2 = pw1.removeRange(5,slen)
                val pm = "LnzPr".plus(pw2.reversed().plus(iv))
                val keysDecrypt: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(pm)
                val encryptionMap: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val userusertoken = AesCbcWithIntegrity.decryptString(encryptionMap, keysDecrypt)

                //create invite
                val jsonObjectuser = JSONObject(mapOf("password" to adminpw,
                    "role" to "AL"))
                // Role "AL" is sent with the typed password. Unlike the guest case, the account
                // name is the typed e-mail itself, and the v3 users path is used.
                val requestBodyuser = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjectuser.toString())
                val requesttext = danaserver + "/ekey/v3/users/" + adminuser
                val clientuser = OkHttpClient()
                val requestuser = Request.Builder()
                    .url(requesttext)
                    .post(requestBodyuser)
                    .addHeader("Authorization", "Bearer ".plus(userusertoken))
                    .build()
                showloading()
                clientuser.newCall(requestuser).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersInviteActivity, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        response.close()
                        runOnUiThread {
                            hideloading()
                            if (code != 200 && code != 201 && code != 204) {
                                Toast.makeText(this@LockusersInviteActivity, code.toString(), Toast.LENGTH_LONG).show()
                            } else {
                                // Once the account exists, inviteadmin adds it to the lock, using
                                // the same e-mail as the name.
                                inviteadmin(adminuser)
                            }
                        }
                    }
                })
            }
        }

    }

    fun inviteknownadmin()
    {
        // An empty name means no admin was picked from the list, so a toast is shown and no
        // request is made.
        if (nametoinvite == "") { Toast.makeText(this,R.string.noadminname, Toast.LENGTH_LONG).show(); return }
        inviteadmin(nametoinvite!!)
    }

    /**
     * Adds an admin account to the selected lock. The payload has no schedule fields; onStart also
     * hides the schedule selectors for both admin levels.
     */
    fun inviteadmin(name : String)
    {
        // The lock check is repeated because this method is also reached from the callback in
        // invitenewadmin.
        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()
            return; }
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected)
        val sVSerialKey = serial as String

        // get settings
        var sharedPref = getSharedPreferences("myprefs",0)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername","")
        if (username.length > 0)
        {
            val usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken","")
            if (usertoken.length > 0)
            {

                // decrypt token for API
                val tokenpw = resources.getString(R.string.dana_blue).reversed()
                val pw1 = tokenpw.removeRange(0,5)
                val iv = pw1.removeRange(0,5)
                val slen = pw1.length
                val pw2 = pw1.removeRange(5,slen)
                val pm = "LnzPr".plus(pw2.reversed().plus(iv))
                val keysDecrypt: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(pm)
                val encryptionMap: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val userusertoken = AesCbcWithIntegrity.decryptString(encryptionMap, keysDecrypt)

                var sVwatch = 0; var sVremote = 0; var accessrefreshrate = "86400"
                val switch1 = findViewById<Switch>(R.id.switch_LU_notifyme)
                if (switch1.isChecked) { sVwatch = 1 } else { sVwatch = 0 }
                val switch2 = findViewById<Switch>(R.id.switch_LU_allowremote)
                if (switch2.isChecked) { sVremote = 1 } else { sVremote = 0 }
                if (keyrefreshrate != null) { accessrefreshrate = keyrefreshrate.toString() }
                // Only watch, remote and interval are sent. Unlike the guest payloads, there is no
                // timezone field.
                val jsonObjectadmin = JSONObject(mapOf("watch" to sVwatch,
                    "remote" to sVremote,
                    "interval" to accessrefreshrate))

                //create invite
                val requesttext = danaserver + "/ekey/v2/locks/" + sVSerialKey + "/users/" + name
                val requestBodyuser = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjectadmin.toString())
                val clientuser = OkHttpClient()
                val requestuser = Request.Builder()
                    .url(requesttext)
                    .post(requestBodyuser)
                    .addHeader("Authorization", "Bearer ".plus(userusertoken))
                    .build()
                showloading()
                clientuser.newCall(requestuser).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersInviteActivity, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        response.close()
                        runOnUiThread {
                            hideloading()
                            if (code != 200 && code != 201 && code != 204) {
                                Toast.makeText(this@LockusersInviteActivity, code.toString(), Toast.LENGTH_LONG).show()
                            } else {
                                // After the admin is added, the same watch request as for guests
                                // follows and closes the screen when it gets an answer.
                                addorremovewatchuser(sVSerialKey, name, true)
                            }
                        }
                    }
                })

            }
        }

    }

    /**
     * Grants a group access to the selected lock through the v3 groups endpoint. It sends no watch
     * or remote flags and makes no watch request, so success simply closes the screen.
     */
    fun invitegroup()
    {
        // An empty name means no group was chosen. The lock check follows, so both failures show a
        // toast without building a request.
        if (nametoinvite == "") { Toast.makeText(this,R.string.nogroupname, Toast.LENGTH_LONG).show(); return }
        val groupname = nametoinvite!!

        if(MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()
            return; }
        val serial = MainActivity.rVkeys.get(MainActivity.rVkeys_selected)
        val sVSerialKey = serial as String

        // get settings
        var sharedPref = getSharedPreferences("myprefs",0)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername","")
        if (username.length > 0)
        {
            val usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken","")
            if (usertoken.length > 0)
            {

                // decrypt token for API
                val tokenpw = resources.getString(R.string.dana_blue).reversed()
                val pw1 = tokenpw.removeRange(0,5)
                val iv = pw1.removeRange(0,5)
                val slen = pw1.length
                val pw2 = pw1.removeRange(5,slen)
                val pm = "LnzPr".plus(pw2.reversed().plus(iv))
                val keysDecrypt: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(pm)
                val encryptionMap: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val userusertoken = AesCbcWithIntegrity.decryptString(encryptionMap, keysDecrypt)

                // Groups take only the interval from the settings, with the same "86400" fallback
                // while keyrefreshrate is null.
                var accessrefreshrate = "86400"
                if (keyrefreshrate != null) { accessrefreshrate = keyrefreshrate.toString() }
                var jsonObjectgroup = JSONObject()
                // The schedule branches repeat inviteguest's checks and toasts one for one, so any
                // change to these rules has to be made in both methods.
                if (accessschedule == "RECURRING")
                    {
                        //weekdays
                        var weekdays: String = ""
                        var monday_value: String = ""
                        var tuesday_value: String = ""
                        var wednesday_value: String = ""
                        var thursday_value: String = ""
                        var friday_value: String = ""
                        var saturday_value: String = ""
                        var sunday_value: String = ""
                        if (sunday == true) { sunday_value = "sun " }
                        if (monday == true) { monday_value = "mon " }
                        if (tuesday == true) { tuesday_value = "tue " }
                        if (wednesday == true) { wednesday_value = "wed " }
                        if (thursday == true) {thursday_value = "thu " }
                        if (friday == true) { friday_value = "fri " }
                        if (saturday == true) { saturday_value = "sat " }
                        weekdays = sunday_value + monday_value + tuesday_value + wednesday_value + thursday_value + friday_value + saturday_value
                        if (weekdays == "") { Toast.makeText(this,R.string.noweekday, Toast.LENGTH_LONG).show(); return }
                        weekdays = weekdays.substring(0, weekdays.length-1)
                        //time
                        if (findViewById<TextView>(R.id.btn_LU_timestart).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                        var timestart = findViewById<TextView>(R.id.btn_LU_timestart).text
                        if (findViewById<TextView>(R.id.btn_LU_timeend).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                        var timeend = findViewById<TextView>(R.id.btn_LU_timeend).text
                        //date
                        if (findViewById<TextView>(R.id.btn_LU_datestart).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                        if (findViewById<TextView>(R.id.btn_LU_dateend).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                        val sdf = SimpleDateFormat("dd.MM.yyyy")
                        val mDate = sdf.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString())
                        val timestampstart = mDate.time / 1000
                        val mDate2 = sdf.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString())
                        val timestampend = mDate2.time / 1000
                        if (timestampstart >= timestampend) { Toast.makeText(this,R.string.novaliddate, Toast.LENGTH_LONG).show(); return }
                        // validate time from & to
                        var fromtime : Int
                        try { fromtime = timestart.toString().replace(":","").toInt() } catch (e: NumberFormatException) { println("Could not parse $e"); fromtime = 0 }
                        var totime : Int
                        try { totime = timeend.toString().replace(":","").toInt() } catch (e: NumberFormatException) { println("Could not parse $e");totime = 0 }
                        if (fromtime >= totime) { Toast.makeText(this,R.string.novalidtime, Toast.LENGTH_LONG).show(); return }

                        // Same fields as the guest recurring payload, minus watch and remote.
                        jsonObjectgroup = JSONObject(mapOf("interval" to accessrefreshrate,
                            "weekdays" to weekdays,
                            "dailystart" to timestart,
                            "dailyend" to timeend,
                            "start" to timestampstart,
                            "end" to timestampend,
                            "timezone" to "Europe/Copenhagen"))
                    }
                    else if (accessschedule == "TIMELIMITED")
                    {
                         //date
                        if (findViewById<TextView>(R.id.btn_LU_datestart).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                        if (findViewById<TextView>(R.id.btn_LU_dateend).text == "") { Toast.makeText(this,R.string.nodate, Toast.LENGTH_LONG).show(); return  }
                        if (findViewById<TextView>(R.id.btn_LU_timestart).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                        if (findViewById<TextView>(R.id.btn_LU_timeend).text == "") { Toast.makeText(this,R.string.notime, Toast.LENGTH_LONG).show(); return  }
                        val ds = SimpleDateFormat("dd.MM.yyyy HH:mm")
                        val mDate = ds.parse(findViewById<TextView>(R.id.btn_LU_datestart).text.toString() + " " + findViewById<TextView>(R.id.btn_LU_timestart).text.toString())
                        val timestampstart = mDate.time / 1000
                        val mDate2 = ds.parse(findViewById<TextView>(R.id.btn_LU_dateend).text.toString() + " " + findViewById<TextView>(R.id.btn_LU_timeend).text.toString())
                        val timestampend = mDate2.time / 1000
                        if (timestampstart >= timestampend) { Toast.makeText(this,R.string.novaliddate, Toast.LENGTH_LONG).show(); return }

                        jsonObjectgroup = JSONObject(mapOf("interval" to accessrefreshrate,
                            "start" to timestampstart,
                            "end" to timestampend,
                            "timezone" to "Europe/Copenhagen"))
                    }
                    else
                    {
                        jsonObjectgroup = JSONObject(mapOf("interval" to accessrefreshrate,
                                "timezone" to "Europe/Copenhagen"))
                    }

                //create invite
                val requesttext = danaserver + "/ekey/v3/locks/" + sVSerialKey + "/groups/" + URLEncoder.encode(groupname, "UTF-8").replace("+", "%20")
                // The group name goes into the v3 path percent-encoded, right after the lock serial.
                val requestBodyuser = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjectgroup.toString())
                val clientuser = OkHttpClient()
                val requestuser = Request.Builder()
                    .url(requesttext)
                    .post(requestBodyuser)
                    .addHeader("Authorization", "Bearer ".plus(userusertoken))
                    .build()
                showloading()
                clientuser.newCall(requestuser).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersInviteActivity, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val code = response.code()
                        response.close()
                        runOnUiThread {
                            hideloading()
                            if (code != 200 && code != 201 && code != 204) {
                                // Unlike the other invite errors, the status code is shown after a
                                // fixed prefix.
                                Toast.makeText(this@LockusersInviteActivity, "No1Z1 ".plus(code.toString()), Toast.LENGTH_LONG).show()
                            } else {
                                // The screen closes directly, because no watch request follows for
                                // groups.
                                finish()
                            }
                        }
                    }
                })

            }
        }

    }

    //-------------------- ADD/REMOVE WATCH USERS ----------------------
    fun addorremovewatchuser(serial : String, name : String, finishview : Boolean)
    {
        // The initial value is overwritten in both branches. A checked notify switch sends
        // watchuser and an unchecked one sends removewatchuser, and the command is appended
        // directly to firebaseserver to form the URL.
        var firebasecommand = "watchuser"
        val switch1 = findViewById<Switch>(R.id.switch_LU_notifyme)
        if (switch1.isChecked)
        {
            firebasecommand = "watchuser"
        }
        else
        {
            firebasecommand = "removewatchuser"
        }

        // get settings
        var sharedPref = getSharedPreferences("myprefs", 0)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val usertoken = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0) {
                // decrypt token for API
                val tokenpw = resources.getString(R.string.dana_blue).reversed()
                val pw1 = tokenpw.removeRange(0, 5)
                val iv = pw1.removeRange(0, 5)
                val slen = pw1.length
                val pw2 = pw1.removeRange(5, slen)
                val pm = "LnzPr".plus(pw2.reversed().plus(iv))
                val keysDecrypt: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(pm)
                val encryptionMap: AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val userusertoken = AesCbcWithIntegrity.decryptString(encryptionMap, keysDecrypt)

                // usertowatch and username are encoded like the UserAlias_ keys that onStart
                // reads, with dots turned into "%2E" and letters upper-cased, while
                // usertowatchalias keeps the name as given. The decrypted token travels in the
                // body, because this request has no Authorization header.
                val jsonObjectfirebase = JSONObject(mapOf("lock" to serial,
                    "usertowatch" to name.replace(".", "%2E").toUpperCase(),
                    "username" to username.replace(".", "%2E").toUpperCase(),
                    "token" to userusertoken,
                    "usertowatchalias" to name))
                val requestBodyfirebase = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObjectfirebase.toString())
                val requesttextfirebase = firebaseserver + firebasecommand
                val clientfirbase = OkHttpClient()
                val requestfirebase = Request.Builder()
                    .url(requesttextfirebase)
                    .post(requestBodyfirebase)
                    .build()
                showloading()
                clientfirbase.newCall(requestfirebase).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersInviteActivity, e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }

                    // Any answer counts as done whatever its status: the response is closed, the
                    // dialog hidden and, with finishview true, the screen closed. A network
                    // failure shows the exception text and leaves the screen open.
                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                        runOnUiThread {
                            hideloading()
                            if (finishview) {
                                finish()
                            }
                        }
                    }
                })
            }
        }
    }

    //-------------------- HELPER ----------------------
    fun showloading()
    {
        // Each call creates a new non-cancelable dialog with a transparent window background and
        // stores it in progressDialog, which from then on refers to this dialog only.
        progressDialog = Dialog(this,R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading()
    {
        // Does nothing when no dialog has been created yet.
        progressDialog?.dismiss()
    }

    /**
     * Used only by invitenewadmin. It returns true only when the whole string fits the pattern, so
     * leading or trailing spaces make it fail.
     */
    fun isEmailValid(email: String): Boolean {
        // Allows word characters, dots and hyphens before "@", then one or more domain labels each
        // ending in a dot, then a final label of 2 to 4 letters, ignoring case. A final label of
        // five letters or more is rejected.
        val expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    // builds lenght + 1 random characters
    fun generateRandomString(lenght: Int) : String {
        // The alphabet has 60 characters: lowercase without l, uppercase without I, and the ten
        // digits. SecureRandom picks each character independently and uniformly by index.
        var text = "";
        var chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ0123456789";
        val random = SecureRandom()
        var i = 0
        // The loop runs for i from 0 to lenght inclusive, so asking for 9 yields 10 characters.
        while (i <= lenght) {
            text += chars[random.nextInt(chars.length)]
            i++
        }
        return text
    }

}
