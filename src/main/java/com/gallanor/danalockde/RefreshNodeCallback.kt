/*
 * Fetches the user's node serial number from the server. A 200 reply is parsed on the UI thread.
 * Its serial_number value is passed to Dmi.updateLocalDmiAddress and saved in the "myprefs" shared
 * preferences. A 401 renews the access token and calls refreshNODE again on success. Other
 * outcomes are only printed to stdout.
 */
package com.gallanor.danalockde

import android.content.Context
import com.welviro.dmi.Dmi
import com.welviro.dmi.Dmi_SerialNumber
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class RefreshNodeCallback(private val activity: MainActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        val result = response?.body()?.string()
        if (response != null && response.code() == 200) {
            activity.runOnUiThread(object : Runnable{override fun run() {
                // This default is what gets applied and stored when the body lacks serial_number
                // or fails to parse.
                var NODE = "00:00:00:00:00:00"
                try {
                    val json = JSONObject(result)
                    for (keyStr in json.keys()) {
                        // Any JSON type is accepted and turned into text with toString(), so a
                        // numeric serial is stored in its printed form.
                        if (keyStr == "serial_number") NODE = json.get(keyStr).toString()
                    }
                }
                catch (e: IOException) { e.printStackTrace() }
                catch (e: JSONException) { e.printStackTrace() }
                catch (e: java.lang.NullPointerException) { e.printStackTrace() }
                // This runs even after a caught parse error, so the default then overwrites the
                // earlier address.
                Dmi.updateLocalDmiAddress(Dmi_SerialNumber(NODE))
                val sharedpref = activity.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                with(sharedpref.edit()) {
                    putString("com.gallanor.danalockde.usernode", NODE)
                    // commit() writes synchronously, so the value is on disk before run() returns.
                    commit() }
            }})
        }
        else if (response != null && response.code() == 401) {
            // get new access token
            SDUhelperclass.getnewuseraccesstoken("refreshNODE", { success, errormessage ->
                activity.runOnUiThread(object : Runnable { override fun run() {
                    // A failed token renewal is dropped with no message.
                    if (success) activity.refreshNODE()
                }})
            })
        }
        else println("did not get NODE. Error ${response?.code()}")
    }
    override fun onFailure(call: Call?, e: IOException?) {
        println("onFailure did not get NODE. Error " + e)
    }
}
