package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.gallanor.danalockde.SDUhelperclass
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * OkHttp callback for deleting a lock user; on success it reloads the user list, and on 401 it
 * refreshes the access token and hands the retry to LockusersDeleteUserRefresh.
 */
class DeleteUserCallback(val activity: LockusersActivity, val user: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        response?.close()
        activity.runOnUiThread {
            activity.hideloading()
            if (response != null && response.code() == 200) {
                // Successful deletion, reload the lock users
                activity.getLockUsers()
            } else if (response != null && response.code() == 401) {
                // Handle 401 response code
                // Call getnewuseraccesstoken method
                SDUhelperclass.getnewuseraccesstoken("deleteuser", LockusersDeleteUserRefresh(this))
            } else {
                // Handle other response codes
                Toast.makeText(activity, "Error " + response, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Network failures are printed, the loading indicator is hidden and the user is notified.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        val message = "onFailure did not get NODE. Error " + e
        println(message)
        activity.runOnUiThread {
            activity.hideloading()
            Toast.makeText(activity, "Error " + e, Toast.LENGTH_SHORT).show()
        }
    }
}
