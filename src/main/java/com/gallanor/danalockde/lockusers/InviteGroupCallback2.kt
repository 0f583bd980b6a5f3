/*
 * Handles the server's answer to the group invite from LockusersInviteActivity. A 401 refreshes
 * the user access token and, if that succeeds, sends the invite again through invitegroup. A 200
 * closes the screen, and any other status shows its code in a toast. A network failure only hides
 * the loading indicator.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

import com.gallanor.danalockde.SDUhelperclass

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteGroupCallback2(private val activity: LockusersInviteActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        when {
            // Access token expired: refresh it and retry the invite
            response?.code() == 401 -> SDUhelperclass.getnewuseraccesstoken("invitegroup", {
                success: Boolean, errors: String ->
                activity.runOnUiThread {
                    if (success) {
                        activity.invitegroup() }
                    else {
                        Toast.makeText(activity, "invitegroup $errors", Toast.LENGTH_LONG).show()
                    }
                }
            }
            )
            response?.code() == 200 -> {
                response.body()?.string()
                activity.finish()
            }
            else -> activity.runOnUiThread {
                Toast.makeText(activity, "invitegroup Error " + response?.code(), Toast.LENGTH_SHORT).show()
            }
        }
        // Runs after every status branch, so the response is closed even in the 401 case, whose
        // body is never read.
        response?.close()
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
    }
}
