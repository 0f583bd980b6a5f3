/*
 * Turns the reply to the remote unlock call into feedback on the activity. OkHttp calls these
 * methods on a background thread, so each view and Toast step is posted through runOnUiThread. The
 * loading indicator is hidden first on every path, whether the reply came or the call failed.
 */
package com.gallanor.danalockde

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Response of the remote unlock request; on 401 it renews the access token and repeats remoteunlock().
 */
class remoteunlockCallback(private var activity:MainActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread(object : Runnable{
            override fun run() {
                activity.hideloading()
            }
        })
        // A null response falls through to the final else, which shows "ERROR null".
        if (response != null && response.code() == 401) {
            // get new access token
            SDUhelperclass.getnewuseraccesstoken("remoteunlock", { success, errormessage ->
                activity.runOnUiThread(object : Runnable { override fun run() {
                    // success and errormessage come from getnewuseraccesstoken; if the renewal
                    // fails, its message is shown as a long Toast instead of retrying.
                    if (success) activity.remoteunlock()
                    else Toast.makeText(activity, errormessage, Toast.LENGTH_LONG).show()
                }})
            })
        }
        else if (response != null && response.code() == 200) {
            activity.runOnUiThread(object : Runnable{
                override fun run() {
                    Toast.makeText(activity, SoularCustomClass2.mContext!!.resources.getString(R.string.ok), Toast.LENGTH_SHORT).show()
                }
            })
        }
        else activity.runOnUiThread(object : Runnable {  override fun run() { Toast.makeText(activity, "ERROR "+ response?.code(), Toast.LENGTH_SHORT).show() }})
        // Releases the reply on every response path; onFailure has no response to close.
        response?.close()
    }

    /**
     * Called when no HTTP reply arrived (network or I/O error), so there is no status code to
     * show, only the exception text.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread(object : Runnable{
            override fun run() {
                activity.hideloading()
                Toast.makeText(activity, "ERROR " + e, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
