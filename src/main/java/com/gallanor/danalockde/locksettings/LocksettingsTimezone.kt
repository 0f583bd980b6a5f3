/*
 * Lets the user pick a lock timezone from a list fetched from the server and hands the choice back
 * through LocksettingsActivity.newtimezone. onCreate wires the back button and starts the fetch.
 * The OkHttp callback parses the JSON array on the UI thread into a list and two lookup maps, then
 * fills the NumberPicker. When the user goes back, the picker index is turned into a timezone name
 * and saved before the activity finishes.
 */
package com.gallanor.danalockde.locksettings

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

class LocksettingsTimezone : AppCompatActivity() {
    private var progressDialog: Dialog? = null

    /**
     * Holds display names in server order, so a picker index is an index into this list.
     */
    val display_nameArray = ArrayList<String>()
    // Achtung! display_name(Berlin) und name(Europe/Berlin)
    // - nicht verwechseln!
    val timezonesHashMap = HashMap<String, String>()
    /**
     * Reverse of timezonesHashMap: display name to name. Used to turn the picked display name back
     * into the value that is saved.
     */
    val timezonesNamesHashMap = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timezone)

        if ("gerdalock" != "gerdalock"){
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            var mTitle = findViewById<TextView>(R.id.locksettings_lockname_header)
            mTitle.setTypeface(typeface)
        }

        // Back is the only way out, so leaving the screen always commits the current picker
        // selection unless nothing was loaded.
        findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // No timezones loaded, nothing to pick
                if (display_nameArray.isEmpty()) {
                    finish()
                    return
                }

                // Numberpicker
                // get Array value
                val newtimezonestring = display_nameArray.get(findViewById<NumberPicker>(R.id.locksettings_timezone_picker).getValue()).toString()

                // get Hashmap equivalent like Europe/Berlin
                val newtimezone = timezonesNamesHashMap.get(newtimezonestring)
                // Example: picker value 2 takes display_nameArray[2], and this map turns it into
                // the name that is stored.
                println("DEBUG body timeszones timezone to save: "+newtimezone)

                // Save for later use in LocksettingsActivity
                LocksettingsActivity.newtimezone = newtimezone

                finish()
            }
        })

        // Runs after the listener is set, so the picker is filled only once the request has
        // answered.
        getAcceptedTimezones()
    }

    fun getAcceptedTimezones() {
        // The result is a JSON array of objects that each carry "name" and "display_name".
        val url = danaserver+"/.meta/v1/timezones"
        val client = OkHttpClient()
        val request = Request.Builder().url(url).get().build()

        // Shown before enqueue. Both onResponse and onFailure hide it.
        showloading()

        // OkHttp runs these callbacks on a background thread, so every view change below goes
        // through runOnUiThread.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call:Call?, e:IOException?) {
                e?.printStackTrace()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        hideloading()
                        Toast.makeText(this@LocksettingsTimezone, "ERROR", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            override fun onResponse(call:Call?, response:okhttp3.Response?) {
                // Read the response to a string.
                val responseBody = response?.body()
                // string() reads the network stream, so it is called here on the background thread
                // and not inside the UI runnables.
                val body = if (response != null && responseBody != null) responseBody.string() else null

                runOnUiThread(object : Runnable {
                    override fun run() {
                        // Hidden for every response, whatever the status code.
                        hideloading()
                    }
                })

                // Only status 200 is parsed. Any other code, or a null response, shows an error
                // toast instead.
                if (response != null && response.code() == 200) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                //create json timeszones array
                                var timeszones = JSONArray(body)

                                // set timeszone array to NumberPicker
                                if (timeszones != null) {
                                    for (i in 0..timeszones!!.length()-1) {
                                        var zonedata = timeszones.getJSONObject(i)

                                        if (zonedata.has("name")) {
                                            val name = zonedata.getString("name")

                                            // Entries without both keys are skipped, so the list
                                            // and both maps stay in step.
                                            if (zonedata.has("display_name")) {
                                                val display_name = zonedata.getString("display_name")

                                                display_nameArray.add(display_name)
                                                timezonesHashMap.put(name, display_name)
                                                timezonesNamesHashMap.put(display_name, name)
                                            }
                                        }
                                    }

                                    val display_nameArray_static = display_nameArray.toTypedArray()
                                    findViewById<NumberPicker>(R.id.locksettings_timezone_picker).setMinValue(0)
                                    // Max is size − 1 because picker values are list indices
                                    // starting at 0.
                                    findViewById<NumberPicker>(R.id.locksettings_timezone_picker).setMaxValue(display_nameArray_static.size - 1)
                                    findViewById<NumberPicker>(R.id.locksettings_timezone_picker).displayedValues = display_nameArray_static

                                    // Preselects the timezone chosen earlier in this flow.
                                    // Otherwise it preselects Europe/Berlin, looked up through its
                                    // display name.
                                    if (LocksettingsActivity.newtimezone != null) {
                                        findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value = display_nameArray_static.indexOf(timezonesHashMap[LocksettingsActivity.newtimezone])
                                    } else {
                                        findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value = display_nameArray_static.indexOf(timezonesHashMap["Europe/Berlin"])
                                    }
                                }

                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }
                    })
                } else {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // The toast shows the HTTP status, or "null" when there was no
                            // response.
                            Toast.makeText(this@LocksettingsTimezone, "ERROR " + response?.code(), Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        })
    }

    fun showloading() {
        // Each call builds a new dialog and keeps only the latest in progressDialog.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Not cancelable, so the user cannot close it while the request is pending.
        progressDialog?.setCancelable(false)
        // A transparent window background leaves only the dialog layout visible.
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        progressDialog?.dismiss()
    }
}
