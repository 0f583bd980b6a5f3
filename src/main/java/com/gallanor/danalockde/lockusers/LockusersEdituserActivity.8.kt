/*
 * Sends a guest-user request for the selected lock. inviteguest reads the saved username and the
 * encrypted token, checks the schedule entered in the screen's switches and date and time fields,
 * and posts a JSON body to the server. The fields accessschedule, keyrefreshrate and the seven
 * weekday flags live on the activity and decide which JSON keys are sent. The request runs
 * asynchronously through OkHttp. Any response that arrives leads back to MainActivity, while a
 * failure is only printed. Each check that fails shows a toast and returns before a request is
 * built.
 */
package com.gallanor.danalockde.lockusers

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.gallanor.danalockde.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Keeps the schedule state that inviteguest reads when it builds the request body.
 */
class LockusersEdituserActivity : AppCompatActivity() {


    /**
     * Chooses the body shape: "RECURRING" adds weekdays, daily times and a date range;
     * "TIMELIMITED" adds only a start and end instant; any other value, null included, sends just
     * watch, remote, interval and timezone.
     */
    private var accessschedule: String? = null
    /**
     * When null, the request falls back to an interval of "86400", which is 24 × 60 × 60 seconds.
     */
    private var keyrefreshrate: String? = null
    /**
     * The weekday flags are nullable and are tested with == true, so null counts the same as an
     * unselected day.
     */
    private var sunday: Boolean? = false
    private var monday: Boolean? = false
    private var tuesday: Boolean? = false
    private var wednesday: Boolean? = false
    private var thursday: Boolean? = false
    private var friday: Boolean? = false
    private var saturday: Boolean? = false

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
                    client.newCall(request).enqueue(object : Callback {
                        @Throws(IOException::class)
                        override fun onFailure(call: Call, e: IOException) {
                            e.printStackTrace()
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            // The body can be read only once; it is read here and printed.
                            val responseBody = response.body()!!.string()
                            println(responseBody)
                            // OkHttp calls back on a background thread, so starting the activity
                            // is moved to the UI thread.
                            runOnUiThread {
                                val intent = Intent(this@LockusersEdituserActivity, MainActivity::class.java)
                                    .apply {
                                        // If MainActivity is already in the task, the activities
                                        // above it, this one included, are finished instead of a
                                        // new copy being stacked.
                                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    }
                                startActivity(intent)
                            }
                        }
                    })

                }
            }
        }
    }

}
