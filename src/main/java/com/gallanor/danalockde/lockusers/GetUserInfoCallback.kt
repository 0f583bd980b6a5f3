/*
 * Handles the server's reply to a user lookup for the edit-user screen. A 401 closes the body,
 * refreshes the access token, and repeats getuserinfo on success or toasts the refresh text. A 200
 * is parsed into mc_lockuser and stored as mlockusers, and the link whose user matches targetName
 * becomes mlockuser and starts checkifuseriswatched on the UI thread. Other codes toast their
 * number.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

import com.google.gson.GsonBuilder
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetUserInfoCallback(private val activity: LockusersEdituserActivity, private val targetName: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()


        if(response?.code() == 401) {
            response?.body()?.close()
            SDUhelperclass.getnewuseraccesstoken("getuserinfo") { bool: Boolean, text: String ->
                activity.runOnUiThread{
                    if (bool == true) {
                        activity.getuserinfo(targetName)
                    }
                    else Toast.makeText(activity, "getuserinfo $text", Toast.LENGTH_LONG).show()
                }
            }
        }
        else if (response?.code() == 200) {
            val jsonResponse = response.body()?.string()
            val gson = GsonBuilder().create()
            activity.mlockusers = gson.fromJson(jsonResponse, mc_lockuser::class.java)
            // The !! throws when Gson returns null, as it does for an empty body.
            val links = activity.mlockusers!!.links
            // Users are compared upper-cased, so "anna" and "ANNA" match. Each match sets
            // mlockuser and posts another watch check, so a duplicated user triggers repeated
            // checks, and the last match is the one kept.
            for(activity in links) {
                val currentuser = activity.user!!.toUpperCase()
                val desiredUser = targetName.toUpperCase()

                if(currentuser == desiredUser) {
                    this.activity.mlockuser = activity
                    this.activity.runOnUiThread {
                        this.activity.checkifuseriswatched(targetName)
                    }
                }
            }
        }
        else {
            response?.body()?.close()
            this.activity.runOnUiThread {
                Toast.makeText(this.activity, "getuserinfo Error ${response?.code()}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) /** If the request could not be executed due to cancellation, a connectivity problem or timeout. Because networks can fail during an exchange, it is possible that the remote server accepted the request before the failure. */ {
        activity.hideloading()
    }
}
