/*
 * Handles the reply to a group invitation sent from the edit-user screen. A 401 refreshes the
 * access token and repeats invitegroup with the same name when the refresh succeeds. A 200 reads
 * the body and closes the screen. Other codes toast their number.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

import com.gallanor.danalockde.SDUhelperclass

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteGroupCallback(private val activity: LockusersEdituserActivity, private val targetName: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        if(response?.code() == 401) {
            response?.close()
            SDUhelperclass.getnewuseraccesstoken("invitegroup") { bool: Boolean, text: String ->
                activity.runOnUiThread{
                    if (bool == true) {
                        activity.invitegroup(targetName)
                    }
                    else Toast.makeText(activity, "nvitegroup $text", Toast.LENGTH_LONG).show()
                }
            }
        }
        else if (response?.code() == 200) {
            // Reading the body to a string consumes and closes it; its content is not used before
            // finish() closes the screen.
            val jsonResponse = response.body()?.string()
            activity.finish()
        }
        else {
            response?.close()
            this.activity.runOnUiThread {
                Toast.makeText(this.activity, "invitegroup Error ${response?.code()}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
    }
}
