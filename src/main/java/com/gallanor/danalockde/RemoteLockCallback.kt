package com.gallanor.danalockde

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reports the result of a remote lock request. Every response first hides the loading indicator. A
 * 401 renews the access token and calls remotelock again, while a 200 shows an OK toast and any
 * other code shows its number. The response is closed at the end because its body is never read.
 */
class RemoteLockCallback(private var activity:MainActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread(object : Runnable{
            override fun run() {
                activity.hideloading()
            }
        })
        if (response != null && response.code() == 401) {
            // get new access token
            SDUhelperclass.getnewuseraccesstoken("remotelock", { success, errormessage ->
                activity.runOnUiThread(object : Runnable { override fun run() {
                    // On success the whole request is repeated with the new token. On failure the
                    // renewal's error message is shown.
                    if (success) activity.remotelock()
                    else Toast.makeText(activity, errormessage, Toast.LENGTH_LONG).show()
                }})
            })
        }
        else if (response != null && response.code() == 200) {
            activity.runOnUiThread(object : Runnable{
                override fun run() {
                    // The OK text comes from SoularCustomClass2.mContext rather than the activity,
                    // and the !! throws if that context is null.
                    Toast.makeText(activity, SoularCustomClass2.mContext!!.resources.getString(R.string.ok), Toast.LENGTH_SHORT).show()
                }
            })
        }
        else activity.runOnUiThread(object : Runnable {  override fun run() { Toast.makeText(activity, "ERROR "+ response?.code(), Toast.LENGTH_SHORT).show() }})
        // Closing runs after every branch, including the 401 path, whose token renewal does not
        // need this response.
        response?.close()
    }
    /**
     * Network failures hide the loading spinner and show the user an error message.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activity.hideloading()
                Toast.makeText(activity, "ERROR " + e?.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
