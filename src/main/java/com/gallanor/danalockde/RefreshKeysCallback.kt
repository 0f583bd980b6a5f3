/*
 * Handles the server reply to a key refresh request. A 200 body is handed to storekeyslocally on
 * the UI thread. A 401 asks SDUhelperclass for a new access token and, if that works, calls
 * refreshKeys again. Other codes and network failures only produce toasts. showResponse controls
 * whether the loading indicator is hidden and any toast is shown, but the keys are stored either
 * way.
 */
package com.gallanor.danalockde

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RefreshKeysCallback(private var activity: MainActivity, private var showResponse: Boolean) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        if (showResponse) activity.runOnUiThread(object : Runnable { override fun run() { activity.hideloading() }})
        // The body is read once, up front, for every status code, and is only used in the 200
        // branch.
        val result = response?.body()?.string()
        if (response != null && response.code() == 200) {
            activity.runOnUiThread(object : Runnable{
                override fun run() {
                    if (showResponse) Toast.makeText(activity, R.string.keysrefreshed, Toast.LENGTH_SHORT).show()
                    if (result != null) activity.storekeyslocally(result, showResponse)
                }
            })
        }
        else if (response != null && response.code() == 401) {
            // get new access token
            SDUhelperclass.getnewuseraccesstoken("refreshKeys", { success, errormessage ->
                activity.runOnUiThread(object : Runnable { override fun run() {
                    // The retry passes the same showResponse, so a silent refresh stays silent
                    // after the token renewal.
                    if (success) activity.refreshKeys(showResponse)
                    else { if (showResponse) Toast.makeText(activity, errormessage, Toast.LENGTH_LONG).show() }
                }})
            })
        }
        else activity.runOnUiThread(object : Runnable{
            override fun run() {
                // When response is null, the safe call makes the shown code the text "null".
                if (showResponse) Toast.makeText(activity, response?.code().toString() + " " + activity.getString(R.string.errorrefreshingkeys), Toast.LENGTH_LONG).show()
            }
        })

    }
    override fun onFailure(call: Call?, e: IOException?) {
        if (showResponse) activity.runOnUiThread(object : Runnable { override fun run() { activity.hideloading()
            Toast.makeText(activity, "ERROR " + e, Toast.LENGTH_SHORT).show()
        }})
    }
}
