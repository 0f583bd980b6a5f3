/*
 * Handles the HTTP reply to a lock rename request for a LocksettingsActivity. Every outcome hides
 * the loading indicator on the UI thread. A transport failure or any non-401 reply closes the
 * screen. A 401 asks for a new access token and, if that succeeds, calls
 * change_lockname_and_finish again; otherwise it shows the error text as a toast.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.gallanor.danalockde.SDUhelperclass
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ChangeLocknameCallback(private val activity: LocksettingsActivity): Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        println("onFailure editlockname. Error ${e}")
        activity.runOnUiThread{
            activity.hideloading()
            activity.finish()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        // Only the status code is used, so the response is closed before any UI work.
        response?.close()
        activity.runOnUiThread {
            activity.hideloading()
            if (response?.code() == 401) {
                // Refresh the access token, then retry the rename
                val callback = { success: Boolean, error: String ->
                    activity.runOnUiThread {
                        if(success){
                            activity.change_lockname_and_finish()
                        }
                        else{
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                SDUhelperclass.getnewuseraccesstoken("change_lockname_and_finish", callback)
            }
            else {
                activity.finish()
            }
        }
    }
}
