/*
 * Checks the form for granting a lock's access to a named group, builds a JSON body for the chosen
 * access schedule and POSTs it to the server with the user's bearer token. invitegroup takes the
 * lock from MainActivity's shared key list and selection index, and the login from the "myprefs"
 * preferences. It reads dates and times from the text of four picker buttons. The schedule and
 * weekday fields must be set before the call. Every failed check shows a toast and returns before
 * any request is sent. A successful call hands the response to InviteGroupCallback.
 */
package com.gallanor.danalockde.lockusers

import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast
import com.gallanor.danalockde.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import java.text.SimpleDateFormat
import kotlin.text.removeRange
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class LockusersEdituserActivity : AppCompatActivity() {

    /**
     * Sent as "interval"; when null, "86400" is used.
     */
    private var keyrefreshrate : String? = null
    /**
     * Chooses the body shape: "RECURRING", "TIMELIMITED", or anything else (including null) for an
     * interval-only body.
     */
    private var accessschedule : String? = null

    /**
     * Each flag is tested with == true, so null counts as not selected.
     */
    private var monday : Boolean? = null
    private var tuesday : Boolean? = null
    private var wednesday : Boolean? = null
    private var thursday : Boolean? = null
    private var friday : Boolean? = null
    private var saturday : Boolean? = null
    private var sunday : Boolean? = null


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
                // The lock key and group name are placed directly into the path.
                val requestb = Request.Builder().url(danaserver+"/ekey/v3/locks/$rvkey/groups/$name").post(emptyRequestBody).addHeader("Authorization", "Bearer $usrtokenDecrypted").build()

                // The loading state is shown before enqueue, because enqueue runs the call
                // asynchronously and this method returns at once; InviteGroupCallback gets the
                // activity and group name for the result.
                showloading()
                client.newCall(requestb).enqueue(InviteGroupCallback(this,name))

            }
        }
    }



}
