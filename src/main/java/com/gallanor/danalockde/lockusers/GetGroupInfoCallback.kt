/*
 * Handles the server's reply to a group lookup for the edit-user screen. A 401 starts an
 * access-token refresh and repeats getgroupinfo for the same name once the refresh reports
 * success, or toasts the refresh text. A 200 is parsed with Gson into mc_lockuser and stored as
 * mlockusers, and the link whose name matches targetName becomes mlockuser and drives
 * refreshUI_Group on the UI thread. Any other code shows its number in a toast.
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

class GetGroupInfoCallback(private val activity: LockusersEdituserActivity, private val targetName: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        if(response?.code() == 401) {
            response?.close()
            SDUhelperclass.getnewuseraccesstoken("getgroupinfo") { bool: Boolean, text: String ->
                activity.runOnUiThread{
                    if (bool == true) {
                        activity.getgroupinfo(targetName)
                    }
                    else Toast.makeText(activity, "getgroupinfo $text", Toast.LENGTH_LONG).show()
                }
            }
        }
        else if (response?.code() == 200) {
            val jsonResponse = response.body()?.string()
            val gson = GsonBuilder().create()
            activity.mlockusers = gson.fromJson(jsonResponse, mc_lockuser::class.java)
            val links = activity.mlockusers!!.links
            // The loop variable shadows the activity field, so this.activity names the screen
            // inside the loop. Names are compared upper-cased, so "Family" matches "FAMILY", and a
            // later match replaces an earlier one.
            for(activity in links) {
                val currentgroup = activity.name!!.toUpperCase()
                val desiredgroup = targetName.toUpperCase()

                if(currentgroup == desiredgroup) {
                    this.activity.mlockuser = activity
                    this.activity.runOnUiThread {
                        this.activity.refreshUI_Group()
                    }
                }
            }
        }
        else {
            response?.close()
            this.activity.runOnUiThread {
                Toast.makeText(this.activity, "getgroupinfo Error ${response?.code()}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
    }
}
