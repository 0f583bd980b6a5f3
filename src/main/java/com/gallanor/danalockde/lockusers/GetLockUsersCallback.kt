/*
 * Handles the response to the lock-user list request. A 200 body is parsed into the activity's
 * mlockusers, and then getGroups starts on the UI thread, so users load before groups. A 401 asks
 * SDUhelperclass for a new access token and repeats getLockUsers if that succeeds. Any other
 * status shows a toast. The loading indicator is hidden first on every path, including a network
 * failure.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.google.gson.GsonBuilder
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetLockUsersCallback(private val activity: LockusersActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
        // The body is read before the status is checked, so it is consumed for every status, not
        // only for 200.
        val result = response?.body()?.string()
        if (response != null && response.code() == 200) {
            val gson = GsonBuilder().create()
            activity.mlockusers = gson.fromJson(result, mc_lockuser::class.java)
            activity.runOnUiThread {
                activity.getGroups()
            }
        } else if (response != null && response.code() == 401) {
            SDUhelperclass.getnewuseraccesstoken("getLockUsers") { success, error ->
                activity.runOnUiThread {
                    if (success) {
                        activity.getLockUsers()
                    } else {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            activity.runOnUiThread {
                Toast.makeText(activity, "Error " + response, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
        val message = "onFailure did not get NODE. Error " + e
        println(message)
    }
}
