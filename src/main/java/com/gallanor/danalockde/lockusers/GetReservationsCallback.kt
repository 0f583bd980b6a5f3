/*
 * Handles the reservations response for one listing id, which is kept so that a 401 can repeat
 * getreservations for the same listing after a token refresh. A 200 body is scanned twice. First
 * the raw JSON is searched for a result object carrying error_no 2, which replaces mreservations
 * with a single expired_token row. Otherwise Gson parses the body into ab_reservations. Either way
 * createuserstable runs on the UI thread to redraw the table from mreservations. Other statuses
 * close the response and show a toast.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.serverresponsehelperclasses.ab_reservation
import com.gallanor.danalockde.serverresponsehelperclasses.ab_reservations
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class GetReservationsCallback(private val activity: LockusersActivity, private val listingId: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
        if (response != null && response.code() == 401) {
            // The response is closed here because this branch never reads the body.
            response.close()
            SDUhelperclass.getnewuseraccesstoken("getreservations") { success, error ->
                activity.runOnUiThread {
                    if (success) {
                        activity.getreservations(listingId)
                    } else {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else if (response != null && response.code() == 200) {
            // string() reads the whole body into memory, and the same text is reused by both the
            // JSON scan and the Gson parse below.
            val result = response.body()?.string()
            var error_no_was_token = false
            try {
                val obj: JSONObject = JSONObject(result) // Define the obj
                // All top-level keys are walked, but only the one named result is inspected, and
                // it is parsed again from its string form as a nested object.
                val it: Iterator<*> = obj.keys()
                while (it.hasNext()) {
                    val key: String = it.next() as String
                    if (key == "result") {
                        val `object`: Any = obj.get(key)
                        val obj1 = JSONObject(`object`.toString())
                        val it1: Iterator<*> = obj1.keys()
                        while (it1.hasNext()) {
                            val key1: String = it1.next() as String
                            if (key1 == "error_no") {
                                val `object1`: Any = obj1.get(key1)
                                // set here, before the check below on this thread reads it
                                if (`object1`.equals(2)) error_no_was_token = true
                                activity.runOnUiThread {
                                    // The same test is repeated here because this block runs later
                                    // on the UI thread, and the row it builds overwrites any
                                    // reservations set earlier.
                                    if (`object1`.equals(2)) {
                                        error_no_was_token = true
                                        //error_no 2 means the token has expired; numeric dates, an end that never passes, keep the row in the table
                                        val reservation = ab_reservation("", Long.MAX_VALUE.toString(), "0", "expired_token")
                                        val reservations = mutableListOf<ab_reservation>()
                                        reservations.add(reservation)
                                        val ab_reservations = ab_reservations(reservations)
                                        activity.mreservations = ab_reservations
                                        // This code is already on the UI thread, so runOnUiThread
                                        // runs the redraw at once rather than queuing it.
                                        activity.runOnUiThread { activity.createuserstable() }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Scan errors are only printed, and the flag stays false unless error_no 2 was
                // already seen, so the Gson parse below still runs.
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            // Normal data is parsed only when no token error was seen and a body exists; Gson
            // throws its own exceptions, which are caught below as well.
            if (!error_no_was_token && result != null) {
                val gson = GsonBuilder().create()
                try {
                    //server returned normal data
                    activity.mreservations = gson.fromJson(result, ab_reservations::class.java)
                    activity.runOnUiThread { activity.createuserstable() }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (je: JSONException) {
                    je.printStackTrace()
                } catch (je: JsonParseException) {
                    je.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        } else {
            response?.close()
            activity.runOnUiThread {
                Toast.makeText(activity, "Error " + response, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()
            Toast.makeText(activity, "Error " + e?.message, Toast.LENGTH_SHORT).show()
        }
    }
}
