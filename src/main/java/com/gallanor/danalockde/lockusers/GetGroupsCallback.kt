package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.google.gson.GsonBuilder
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Parses the groups response into mlockgroups and redraws the users table, which needs mlockusers
 * to be loaded already.
 */
class GetGroupsCallback(private val activity: LockusersActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
        // The body is parsed only for a successful status, so an error payload never reaches
        // mlockgroups.
        if (response != null && response.isSuccessful) {
            val result = response.body()?.string()
            val gson = GsonBuilder().create()
            activity.mlockgroups = gson.fromJson(result, mc_lockuser::class.java)
            activity.runOnUiThread {
                // Call createuserstable() to display the data in a table format
                activity.createuserstable()
                activity.isassociated()
            }
        } else {
            response?.close()
        }
        // A 401 triggers a token refresh, and success calls getGroups again.
        if (response != null && response.code() == 401) {
            // Handle 401 response code
            // Call getnewuseraccesstoken method
            SDUhelperclass.getnewuseraccesstoken("getGroups") { success, error ->
                activity.runOnUiThread {
                    if (success) {
                        activity.getGroups()
                    } else {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
    }
}
