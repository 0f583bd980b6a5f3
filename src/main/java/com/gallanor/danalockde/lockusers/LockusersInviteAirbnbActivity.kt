/*
 * Lets the user give a booking guest access to the selected lock. The guest's email and stay
 * bounds arrive as intent extras, and the screen opens set to a time-limited schedule from 08:00
 * on the start day to 20:00 on the end day. The schedule mode, weekday toggles and key interval
 * are kept in fields and view text, and inviteguest reads them when it builds its request.
 * Pressing invite runs a chain of asynchronous calls: inviteguestlink creates the guest account
 * with a random password, inviteguest adds that account to the lock, and addorremovewatchuser
 * registers or clears notifications before the activity finishes. Each step starts only after the
 * previous one returns HTTP 200, and any other response or a network failure stops the chain with
 * a toast.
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
import android.widget.Toast
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.firebaseserver
import kotlinx.android.synthetic.main.activity_lockusersinviteuserairbnb.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Holds the form state between taps; only the key interval is persisted, and it round-trips
 * through shared preferences.
 */
class LockusersInviteAirbnbActivity : AppCompatActivity() {

    /**
     * Key interval in seconds, as a string. onStart fills it from preferences every time,
     * defaulting to "86400", and it is written back before the interval picker opens so that
     * screen sees the current choice.
     */
    var keyrefreshrate: String? = null
    var accesslevel: String? = null
    /**
     * One of "PERMANENT", "RECURRING" or "TIMELIMITED", set only by the three fun_LU_selector_*
     * methods. inviteguest chooses its JSON shape from it, and any other value gets the permanent
     * payload.
     */
    var accessschedule: String? = null
    var nametoinvite: String? = null
    /**
     * Weekday toggles. They are null until onCreate sets them all to false; each button listener
     * flips its flag and its icon together, and inviteguest reads them only in recurring mode.
     */
    var monday : Boolean? = null
    var tuesday : Boolean? = null
    var wednesday : Boolean? = null
    var thursday : Boolean? = null
    var friday : Boolean? = null
    var saturday : Boolean? = null
    var sunday : Boolean? = null
    /**
     * Guest email and stay bounds from the launching intent; the two bounds are Unix seconds
     * written as decimal strings and are converted in settime.
     */
    var airbnbinvite_email: String = ""
    var airbnbinvite_start: String = ""
    var airbnbinvite_end: String = ""
    /**
     * Most recent loading dialog; showloading replaces it and hideloading dismisses it.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersinviteuserairbnb)

        // Every brand except gerdalock loads a font from assets for the header.
        if (BuildConfig.lockbrand != "gerdalock")
        {
            val myTypeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            lockusersinviteuser_header.typeface = myTypeface
        }

        // These extras must be present, because the non-null String fields cannot hold a missing
        // extra and settime later parses both bounds as numbers.
        airbnbinvite_email = intent.getStringExtra("airbnbinvite_email")
        airbnbinvite_start = intent.getStringExtra("airbnbinvite_start")
        airbnbinvite_end = intent.getStringExtra("airbnbinvite_end")

        // The email is only shown here; every request uses the field airbnbinvite_email, so edits
        // to this text box are never read back.
        txt_airbnbusername.setText(airbnbinvite_email)

        // Clearing the temporary keys gives each visit a fresh form; with keyintervaltemp removed,
        // the first onStart falls back to "86400".
        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()
        sharedPreferencesEditor.remove("com.gallanor.danalockde.keyintervaltemp")
        sharedPreferencesEditor.remove("com.gallanor.danalockde.accessleveltemp")
        sharedPreferencesEditor.remove("com.gallanor.danalockde.nametoinvitetemp")
        sharedPreferencesEditor.remove("com.gallanor.danalockde.nametoinvitetemp_DUMMY.USER")
        // commit writes synchronously, so the removal is finished before onStart reads the same
        // preferences file.
        sharedPreferencesEditor.commit()

        btn_back_lockusersinviteuser.setOnClickListener {
            finish()
        }

        // Starts the three-request chain described in inviteguestlink.
        btn_LU_invite.setOnClickListener {
            inviteguestlink()
        }

        // Each mode can be chosen by its button or by its label, and both call the same selector.
        btn_LU_selector_permanent.setOnClickListener{
            fun_LU_selector_permanent()
        }
        txt_LU_selector_permanent.setOnClickListener {
            fun_LU_selector_permanent()
        }
        btn_LU_selector_recurring.setOnClickListener{
            fun_LU_selector_recurring()
        }
        txt_LU_selector_recurring.setOnClickListener {
            fun_LU_selector_recurring()
        }
        btn_LU_selector_timelimited.setOnClickListener{
            fun_LU_selector_timelimited()
        }
        txt_LU_selector_timelimited.setOnClickListener {
            fun_LU_selector_timelimited()
        }

        // Starting with no weekday selected means recurring mode needs at least one tap before
        // inviteguest accepts it.
        monday = false
        tuesday = false
        wednesday = false
        thursday = false
        friday = false
        saturday = false
        sunday = false

        // The flag is compared with false, so a null flag would take the else branch; after the
        // reset above it is always true or false.
        btn_LU_monday.setOnClickListener {
            if (monday == false)
            {
                monday = true
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                monday = false
                btn_LU_monday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        btn_LU_tuesday.setOnClickListener {
            if (tuesday == false)
            {
                tuesday = true
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                tuesday = false
                btn_LU_tuesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        btn_LU_wednesday.setOnClickListener {
            if (wednesday == false)
            {
                wednesday = true
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                wednesday = false
                btn_LU_wednesday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        btn_LU_thursday.setOnClickListener {
            if (thursday == false)
            {
                thursday = true
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                thursday = false
                btn_LU_thursday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        btn_LU_friday.setOnClickListener {
            if (friday == false)
            {
                friday = true
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                friday = false
                btn_LU_friday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        btn_LU_saturday.setOnClickListener {
            if (saturday == false)
            {
                saturday = true
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                saturday = false
                btn_LU_saturday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        btn_LU_sunday.setOnClickListener {
            if (sunday == false)
            {
                sunday = true
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_active)
            } else {
                sunday = false
                btn_LU_sunday.setImageResource(R.drawable.icon_weekday_inactive)
            }
        }

        // dateselector start
        val cal = Calendar.getInstance()
        // All four pickers share the single Calendar cal. Picking a date changes only its date
        // fields and picking a time changes only hour and minute, so each dialog opens at whatever
        // was last picked in any of them. inviteguest parses the button text, not cal.
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val myFormat = "dd.MM.yyyy"
            // monthOfYear is zero-based, so month index 2 shows as "03". This pattern must match
            // the one inviteguest parses with.
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_datestart.setText(sdf.format(cal.time))
        }

        // The dialog opens at cal's current fields, which may have been set by the end-date
        // picker.
        btn_LU_datestart.setOnClickListener { DatePickerDialog(this, dateSetListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        // dateselector end

        val dateSetListener2 = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val myFormat = "dd.MM.yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_dateend.setText(sdf.format(cal.time))
        }

        btn_LU_dateend.setOnClickListener { DatePickerDialog(this, dateSetListener2,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        // dateselector end

        // timeselector
        val timeSetListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hour)
            // Times use the 24-hour HH:mm pattern, so 8:05 shows as "08:05". inviteguest relies on
            // this form when it strips the colon to compare times as numbers.
            cal.set(Calendar.MINUTE, minute)

            val myFormat = "HH:mm"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_timestart.setText(sdf.format(cal.time))
        }

        // The final true selects a 24-hour picker, which matches the HH:mm text.
        btn_LU_timestart.setOnClickListener { TimePickerDialog(this, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }
        //timelectorend

        // timeselector
        val timeSetListener2 = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)

            val myFormat = "HH:mm"
            val sdf = SimpleDateFormat(myFormat, Locale.GERMAN)
            btn_LU_timeend.setText(sdf.format(cal.time))
        }

        btn_LU_timeend.setOnClickListener { TimePickerDialog(this, timeSetListener2, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }
        //timelectorend

        fun_LU_selector_permanent()

        // The current interval is saved first because the picker screen reads keyintervaltemp;
        // when that screen closes, onStart reloads the value from the same key.
        btn_LU_keyinterval.setOnClickListener {
            if (keyrefreshrate != null)
            {
                val sharedPreferencesEditor = sharedPreferences.edit()
                sharedPreferencesEditor.putString("com.gallanor.danalockde.keyintervaltemp", keyrefreshrate)
                sharedPreferencesEditor.commit()
            }
            val intent = Intent(this, LockusersKeyIntervalActivity::class.java)
            startActivity(intent)
        }

        // This runs after the permanent default is applied and switches the form to time-limited,
        // so the screen always opens in that mode with the intent's dates filled in.
        settime()
    }

    /**
     * Converts the stay bounds from Unix seconds to milliseconds for Date (for example "86400"
     * becomes 86400000 ms) and formats them as dd.MM.yyyy in the device's default time zone. The
     * daily times are fixed at 08:00 and 20:00 whatever the clock times of the bounds are, and a
     * non-numeric extra makes toLong throw.
     */
    fun settime()
    {
        fun_LU_selector_timelimited()

        val sdf = SimpleDateFormat("dd.MM.yyyy")
        val netDate_start = Date(airbnbinvite_start.toLong() * 1000)
        val netDate_end = Date(airbnbinvite_end.toLong() * 1000)
        var sdf_start= sdf.format(netDate_start)
        var sdf_end= sdf.format(netDate_end)
        btn_LU_datestart.setText(sdf_start)
        btn_LU_timestart.setText("08:00")
        btn_LU_dateend.setText(sdf_end)
        btn_LU_timeend.setText("20:00")
    }

    /**
     * Runs on every return to this screen, so the label follows any change made in
     * LockusersKeyIntervalActivity.
     */
    override fun onStart() {
        super.onStart()
        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The stored value is seconds: 900 is 15 minutes, 3600 one hour, 604800 seven days,
        // 2678400 thirty-one days and 31536000 three hundred sixty-five days. A value not in the
        // list leaves the label as it was.
        keyrefreshrate = sharedPreferences.getString("com.gallanor.danalockde.keyintervaltemp", "86400")

        if (keyrefreshrate == "900")
        {
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_15min))
        } else if (keyrefreshrate == "3600"){
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1hour))
        } else if (keyrefreshrate == "86400"){
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_24hours))
        } else if (keyrefreshrate == "604800"){
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1week))
        } else if (keyrefreshrate == "2678400"){
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1month))
        } else if (keyrefreshrate == "16070400"){
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_6month))
        } else if (keyrefreshrate == "31536000"){
            btn_LU_keyinterval_value.setText(resources.getString(R.string.interval_1year))
        }

        // With no lock keys there is no selected lock, so the toast is shown and the rest of
        // onStart is skipped.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        for (mKey in MainActivity.mKeys)
        {
            if (mKey.deviceId.toUpperCase() == rVKey.toUpperCase())
            {
                var lockisv3: Boolean = false
                if (mKey.type == DLKey.DLKeyType.V3)
                {
                    lockisv3 = true
                }
            }
        }
    }

    /**
     * Permanent mode highlights its own label and hides and disables every date, weekday and time
     * control (alpha 0, isEnabled false), so no picker can open. Hidden views keep their text and
     * the weekday flags keep their values; inviteguest ignores both in this mode.
     */
    fun fun_LU_selector_permanent()
    {
        accessschedule = "PERMANENT"

        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        btn_LU_datestart.alpha = 0.0f
        btn_LU_datestart.isEnabled = false

        btn_LU_dateend.alpha = 0.0f
        btn_LU_dateend.isEnabled = false

        btn_LU_monday.alpha = 0.0f
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0.0f

        btn_LU_tuesday.alpha = 0.0f
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0.0f

        btn_LU_wednesday.alpha = 0.0f
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0.0f

        btn_LU_thursday.alpha = 0.0f
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0.0f

        btn_LU_friday.alpha = 0.0f
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0.0f

        btn_LU_saturday.alpha = 0.0f
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0.0f

        btn_LU_sunday.alpha = 0.0f
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0.0f

        btn_LU_timestart.alpha = 0.0f
        btn_LU_timestart.isEnabled = false

        btn_LU_timeend.alpha = 0.0f
        btn_LU_timeend.isEnabled = false
    }

    /**
     * Recurring mode shows every control: a date range, the weekday toggles and a daily time
     * window.
     */
    fun fun_LU_selector_recurring()
    {
        accessschedule = "RECURRING"
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        btn_LU_datestart.alpha = 1.0f
        btn_LU_datestart.isEnabled = true

        btn_LU_dateend.alpha = 1.0f
        btn_LU_dateend.isEnabled = true

        btn_LU_monday.alpha = 1.0f
        btn_LU_monday.isEnabled = true
        txt_LU_monday.alpha = 1.0f

        btn_LU_tuesday.alpha = 1.0f
        btn_LU_tuesday.isEnabled = true
        txt_LU_tuesday.alpha = 1.0f

        btn_LU_wednesday.alpha = 1.0f
        btn_LU_wednesday.isEnabled = true
        txt_LU_wednesday.alpha = 1.0f

        btn_LU_thursday.alpha = 1.0f
        btn_LU_thursday.isEnabled = true
        txt_LU_thursday.alpha = 1.0f

        btn_LU_friday.alpha = 1.0f
        btn_LU_friday.isEnabled = true
        txt_LU_friday.alpha = 1.0f

        btn_LU_saturday.alpha = 1.0f
        btn_LU_saturday.isEnabled = true
        txt_LU_saturday.alpha = 1.0f

        btn_LU_sunday.alpha = 1.0f
        btn_LU_sunday.isEnabled = true
        txt_LU_sunday.alpha = 1.0f

        btn_LU_timestart.alpha = 1.0f
        btn_LU_timestart.isEnabled = true

        btn_LU_timeend.alpha = 1.0f
        btn_LU_timeend.isEnabled = true
    }

    /**
     * Time-limited mode shows the dates and times but hides the weekdays; inviteguest then joins
     * each date with its time into one start instant and one end instant.
     */
    fun fun_LU_selector_timelimited()
    {
        accessschedule = "TIMELIMITED"
        txt_LU_selector_timelimited.setTextColor(resources.getColor(R.color.textColorPrimary))
        txt_LU_selector_permanent.setTextColor(resources.getColor(R.color.dana_darkgreylight))
        txt_LU_selector_recurring.setTextColor(resources.getColor(R.color.dana_darkgreylight))

        btn_LU_datestart.alpha = 1.0f
        btn_LU_datestart.isEnabled = true

        btn_LU_dateend.alpha = 1.0f
        btn_LU_dateend.isEnabled = true

        btn_LU_monday.alpha = 0.0f
        btn_LU_monday.isEnabled = false
        txt_LU_monday.alpha = 0.0f

        btn_LU_tuesday.alpha = 0.0f
        btn_LU_tuesday.isEnabled = false
        txt_LU_tuesday.alpha = 0.0f

        btn_LU_wednesday.alpha = 0.0f
        btn_LU_wednesday.isEnabled = false
        txt_LU_wednesday.alpha = 0.0f

        btn_LU_thursday.alpha = 0.0f
        btn_LU_thursday.isEnabled = false
        txt_LU_thursday.alpha = 0.0f

        btn_LU_friday.alpha = 0.0f
        btn_LU_friday.isEnabled = false
        txt_LU_friday.alpha = 0.0f

        btn_LU_saturday.alpha = 0.0f
        btn_LU_saturday.isEnabled = false
        txt_LU_saturday.alpha = 0.0f

        btn_LU_sunday.alpha = 0.0f
        btn_LU_sunday.isEnabled = false
        txt_LU_sunday.alpha = 0.0f

        btn_LU_timestart.alpha = 1.0f
        btn_LU_timestart.isEnabled = true

        btn_LU_timeend.alpha = 1.0f
        btn_LU_timeend.isEnabled = true
    }

    /**
     * First step of the chain. It needs a stored username and token and returns without any
     * message if either is empty. The stored token is decrypted and sent as a bearer token, and
     * the request creates the account named by the guest email with a fresh password and role "U".
     * On 200 the same password is passed on to inviteguest with createlink true.
     */
    fun inviteguestlink()
    {
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")

        if (username.length > 0)
        {
            val usertoken: String = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0)
            {

                // The same derivation appears in inviteguest and addorremovewatchuser; all three
                // must build the same key for the stored token to decrypt.
                var pelratro = resources.getString(R.string.dana_blue)
                pelratro = pelratro.reversed()
                pelratro = pelratro.removeRange(0,5)
                val de = pelratro.removeRange(0,5)
                pelratro = pelratro.removeRange(5,pelratro.count())
                pelratro = "LnzPr" + pelratro.reversed() + de
                val encryptionKey = AesCbcWithIntegrity.keys(pelratro)

                val encryptedToken = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val decryptedToken = AesCbcWithIntegrity.decryptString(encryptedToken, encryptionKey)

                // The password length is fixed at nine; generateRandomString defines the alphabet.
                val mockPassword = generateRandomString(9)

                val json = JSONObject(mapOf("password" to mockPassword, "role" to "U"))
                val JSON = MediaType.parse("application/json; charset=utf-8")

                val body = RequestBody.create(JSON, json.toString())
                val url = danaserver + "/ekey/v2/users/" + airbnbinvite_email

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + decryptedToken)
                    .build()

                // The dialog is shown before enqueue and hidden in both callbacks. Because it
                // cannot be cancelled, invite cannot be tapped again while the request runs.
                showloading()

                // OkHttp runs these callbacks off the main thread, so every view or toast change
                // goes through runOnUiThread.
                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println("Failed to execute request")

                        runOnUiThread {
                            hideloading()

                            Toast.makeText(this@LockusersInviteAirbnbActivity, "Failed to execute request", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body is read here on the network thread, and only the resulting
                        // string is passed into the UI block.
                        val body = response.body()?.string()

                        runOnUiThread {
                            hideloading()

                            if (response.code() == 200) {
                                // Passes the password generated above so a later step can show it;
                                // true sends success on to addorremovewatchuser.
                                inviteguest(airbnbinvite_email, mockPassword, true)
                            } else {

                                // The server's error text is preferred; with no body the numeric
                                // status, such as "401", is shown instead.
                                if (body != null)
                                {
                                    Toast.makeText(this@LockusersInviteAirbnbActivity, body, Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@LockusersInviteAirbnbActivity, response.code().toString(), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                })

            }
        }
    }

    /**
     * Second step: adds user name to the selected lock with a schedule built from the form. All
     * validation runs before any request; each failed check shows a toast and returns, leaving the
     * form unchanged. The payload always holds watch and remote as 0 or 1, the interval and a
     * fixed timezone. Recurring adds weekdays, daily times and a date range, time-limited adds
     * start and end instants, and any other mode adds nothing more.
     */
    fun inviteguest(name: String, password: String, createlink: Boolean)
    {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show();
            return
        }

        // The lock is the one currently selected in MainActivity, and its key string becomes a
        // path segment of the request.
        val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        // load user & token
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")

        if (username.length > 0)
        {
            val usertoken: String = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0)
            {

                var pelratro = resources.getString(R.string.dana_blue)
                pelratro = pelratro.reversed()
                pelratro = pelratro.removeRange(0,5)
                val de = pelratro.removeRange(0,5)
                pelratro = pelratro.removeRange(5,pelratro.count())
                pelratro = "LnzPr" + pelratro.reversed() + de
                val encryptionKey = AesCbcWithIntegrity.keys(pelratro)

                val encryptedToken = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val decryptedToken = AesCbcWithIntegrity.decryptString(encryptedToken, encryptionKey)

                // The switches are sent as the integers 1 or 0, not as booleans.
                var notify: Int
                if (switch_LU_notifyme.isChecked)
                {
                    notify = 1
                } else {
                    notify = 0
                }

                var allowremote: Int
                if (switch_LU_allowremote.isChecked)
                {
                    allowremote = 1
                } else {
                    allowremote = 0
                }

                // Falls back to 24 hours in seconds if onStart has not yet filled the field.
                var interval: String = keyrefreshrate ?: "86400"

                var json = JSONObject()

                if (accessschedule == "RECURRING")
                {
                    var sunday_STR = ""
                    var monday_STR = ""
                    var tuesday_STR = ""
                    var wednesday_STR = ""
                    var thursday_STR = ""
                    var friday_STR = ""
                    var saturday_STR = ""

                    // Days are added in Sunday-first order, each with a trailing space, so Sunday
                    // and Wednesday give "sun wed " before trimming.
                    if (sunday == true)
                    {
                        sunday_STR = "sun "
                    }
                    if (monday == true)
                    {
                        monday_STR = "mon "
                    }
                    if (tuesday == true)
                    {
                        tuesday_STR = "tue "
                    }
                    if (wednesday == true)
                    {
                        wednesday_STR = "wed "
                    }
                    if (thursday == true)
                    {
                        thursday_STR = "thu "
                    }
                    if (friday == true)
                    {
                        friday_STR = "fri "
                    }
                    if (saturday == true)
                    {
                        saturday_STR = "sat "
                    }

                    var weekdays = sunday_STR + monday_STR + tuesday_STR + wednesday_STR +
                            thursday_STR + friday_STR + saturday_STR

                    // An empty string means no day is selected. Otherwise the substring below
                    // drops the last space, so "sun wed " becomes "sun wed".
                    if (weekdays == "")
                    {
                        Toast.makeText(this, R.string.noweekday, Toast.LENGTH_LONG).show()
                        return
                    }

                    // drop the trailing space
                    weekdays = weekdays.substring(0,weekdays.length-1)

                    // Recurring mode checks times before dates, while the time-limited branch
                    // checks dates first; the order only changes which message appears.
                    if (btn_LU_timestart.text == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    } else if (btn_LU_timeend.text == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    } else if (btn_LU_datestart.text == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    } else if (btn_LU_dateend.text == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    }

                    // Only dates are parsed here, at midnight in the device's default time zone,
                    // and dividing by 1000 gives Unix seconds. Text that does not match dd.MM.yyyy
                    // makes parse throw.
                    var c = SimpleDateFormat("dd.MM.yyyy").parse(btn_LU_datestart.text.toString())
                    var startdate = c.getTime() / 1000L

                    c = SimpleDateFormat("dd.MM.yyyy").parse(btn_LU_dateend.text.toString())
                    var enddate = c.getTime() / 1000L

                    // The end date must be a later day; equal dates are refused, so a one-day
                    // range needs its end set to the next day.
                    if (startdate >= enddate)
                    {
                        Toast.makeText(this, R.string.novaliddate, Toast.LENGTH_LONG).show()
                        return
                    }

                    // Times become numbers for comparison: "08:00" gives 800 and "20:00" gives
                    // 2000, so 800 >= 2000 is false and the window is accepted. Text that does not
                    // parse leaves the value at 0.
                    var d1Int = 0
                    try {
                        d1Int = java.lang.Integer.parseInt(btn_LU_timestart.text.toString().replace(":", ""))
                    } catch (nfe: NumberFormatException) {
                        System.out.println("Could not parse $nfe")
                    }

                    var d2Int = 0
                    try {
                        d2Int = java.lang.Integer.parseInt(btn_LU_timeend.text.toString().replace(":", ""))
                    } catch (nfe: NumberFormatException) {
                        System.out.println("Could not parse $nfe")
                    }

                    // The start must be strictly earlier, so a window crossing midnight, such as
                    // 22:00 to 02:00 (2200 and 200), is refused.
                    if (d1Int >= d2Int)
                    {
                        Toast.makeText(this, R.string.novalidtime, Toast.LENGTH_LONG).show()
                        return
                    }

                    // dailystart and dailyend carry the button text in HH:mm form, and start and
                    // end carry whole days in Unix seconds.
                    json = JSONObject(mapOf("watch" to notify, "remote" to allowremote, "interval" to interval,
                        "weekdays" to weekdays, "dailystart" to btn_LU_timestart.text, "dailyend" to btn_LU_timeend.text,
                        "start" to startdate, "end" to enddate,
                        "timezone" to "Europe/Copenhagen"))

                } else if (accessschedule == "TIMELIMITED")
                {
                    if (btn_LU_datestart.text == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    } else if (btn_LU_dateend.text == "")
                    {
                        Toast.makeText(this, R.string.nodate, Toast.LENGTH_LONG).show()
                        return
                    } else if (btn_LU_timestart.text == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    } else if (btn_LU_timeend.text == "")
                    {
                        Toast.makeText(this, R.string.notime, Toast.LENGTH_LONG).show()
                        return
                    }

                    // Date and time are joined with a space to fit the dd.MM.yyyy HH:mm pattern,
                    // so unlike the recurring branch the start instant includes the time of day.
                    var c = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(btn_LU_datestart.text.toString() + " " + btn_LU_timestart.text.toString())
                    var startdate = c.getTime() / 1000L

                    c = SimpleDateFormat("dd.MM.yyyy HH:mm").parse(btn_LU_dateend.text.toString() + " " + btn_LU_timeend.text.toString())
                    var enddate = c.getTime() / 1000L

                    // Full instants are compared, so the same day is accepted as long as the end
                    // time is later.
                    if (startdate >= enddate)
                    {
                        Toast.makeText(this, R.string.novaliddate, Toast.LENGTH_LONG).show()
                        return
                    }

                    json = JSONObject(mapOf("watch" to notify, "remote" to allowremote, "interval" to interval,
                        "start" to startdate, "end" to enddate, "timezone" to "Europe/Copenhagen"))

                } else{
                    // Permanent or any unknown mode: no time bounds are sent.
                    json = JSONObject(mapOf("watch" to notify, "remote" to allowremote, "interval" to interval,
                        "timezone" to "Europe/Copenhagen"))
                }

                val JSON = MediaType.parse("application/json; charset=utf-8")

                val body = RequestBody.create(JSON, json.toString())

                // The path names both the lock and the user, and name is inserted as given.
                val url = danaserver + "/ekey/v2/locks/" + rVKey + "/users/" + name

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + decryptedToken)
                    .build()

                showloading()

                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println("Failed to execute request")

                        runOnUiThread {
                            hideloading()

                            Toast.makeText(this@LockusersInviteAirbnbActivity, "Failed to execute request", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body()?.string()

                        runOnUiThread {
                            hideloading()

                            // With createlink true, success continues to addorremovewatchuser,
                            // which finishes the activity itself; with false, the password is
                            // shown in a toast and the screen closes here.
                            if (response.code() == 200) {

                                if (createlink == true)
                                {
                                    addorremovewatchuser(rVKey, name)
                                } else {

                                    Toast.makeText(this@LockusersInviteAirbnbActivity, "Link created. Password: " + password, Toast.LENGTH_LONG).show()

                                    finish()
                                }
                            } else {

                                if (body != null)
                                {
                                    Toast.makeText(this@LockusersInviteAirbnbActivity, body, Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@LockusersInviteAirbnbActivity, response.code().toString(), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                })

            }
        }
    }

    /**
     * Last step. The notify switch chooses between the watchuser and removewatchuser endpoints, so
     * a request is sent even when the switch is off. The token travels in the JSON body rather
     * than a header. On 200 the activity finishes; otherwise it stays open and shows the server
     * text or status code.
     */
    fun addorremovewatchuser(serial: String, name: String)
    {
        var action = ""

        if (switch_LU_notifyme.isChecked)
        {
            action = "watchuser"

        } else {
            action = "removewatchuser"
        }


        // load user & token
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username: String = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")

        if (username.length > 0)
        {
            val usertoken: String = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0)
            {

                var myString = resources.getString(R.string.dana_blue)
                myString = myString.reversed()
                myString = myString.removeRange(0,5)
                val de = myString.removeRange(0,5)
                myString = myString.removeRange(5,myString.count())
                myString = "LnzPr" + myString.reversed() + de
                val encryptionKey = AesCbcWithIntegrity.keys(myString)

                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                val decryptedString = AesCbcWithIntegrity.decryptString(cipherTextIvMac, encryptionKey)

                val json = JSONObject(mapOf("lock" to serial, "usertowatch" to name.replace(".", "%2E").toUpperCase(),
                    "username" to username.replace(".", "%2E").toUpperCase(), "token" to decryptedString,
                    "usertowatchalias" to name))
                val JSON = MediaType.parse("application/json; charset=utf-8")

                val body = RequestBody.create(JSON, json.toString())
                // The endpoint is firebaseserver followed directly by the action name.
                val url = firebaseserver + action

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                showloading()

                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println("Failed to execute request")

                        runOnUiThread {
                            hideloading()

                            Toast.makeText(this@LockusersInviteAirbnbActivity, "Failed to execute request", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body()?.string()

                        runOnUiThread {
                            hideloading()

                            // Only here, after all three requests have succeeded, does the flow
                            // close the screen.
                            if (response.code() == 200) {
                                finish()
                            } else {

                                if (body != null)
                                {
                                    Toast.makeText(this@LockusersInviteAirbnbActivity, body, Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@LockusersInviteAirbnbActivity, response.code().toString(), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                })

            }
        }
    }

    /**
     * Each call creates a new non-cancelable dialog with the dialog layout and a transparent
     * window and overwrites progressDialog; callers pair it with one hideloading in each callback.
     */
    fun showloading()
    {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Dismisses only the dialog last stored by showloading, and does nothing before any
     * showloading because of the null-safe call.
     */
    fun hideloading()
    {
        progressDialog?.dismiss()
    }

    fun isEmailValid(email: String): Boolean {
        val emailRegex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pat = Pattern.compile(emailRegex, Pattern.CASE_INSENSITIVE)
        return pat.matcher(email).matches()
    }

    /**
     * Builds the string one character at a time from a 60-character alphabet that leaves out
     * lower-case l and upper-case I, with SecureRandom.nextInt(60) picking each index uniformly. A
     * length of 0 or less returns an empty string.
     */
    fun generateRandomString(lenght: Int): String {
        val chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ0123456789"
        val random = SecureRandom()
        var result: String = ""

        for (i in 0 until lenght)
        {
            result = result + chars[random.nextInt(chars.length)]
        }

        return result
    }
}
