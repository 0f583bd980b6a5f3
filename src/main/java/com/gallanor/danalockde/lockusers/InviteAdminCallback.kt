/*
 * Handles the HTTP reply to an admin invite. Every reply or failure first hides the loading
 * indicator. A 401 refreshes the user access token and, on success, calls inviteadmin again. A 200
 * adds the user as watched for the serial, and any other code shows a toast.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

import com.gallanor.danalockde.SDUhelperclass

import java.io.IOException

import kotlin.jvm.internal.Ref

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteAdminCallback(private val activity: LockusersInviteActivity, private val name: String, private val serial: Ref.ObjectRef<*>) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        when {
            // Access token expired: refresh it and retry the invite
            response?.code() == 401 -> SDUhelperclass.getnewuseraccesstoken("inviteadmin", {
                success: Boolean, errors: String ->
                activity.runOnUiThread {
                    if (success) {
                        activity.inviteadmin(name) }
                    else {
                        Toast.makeText(activity, "inviteadmin $errors", Toast.LENGTH_LONG).show()
                    }
                }
            }
            )
            response?.code() == 200 -> {
                response.body()?.string()
                activity.runOnUiThread {
                    // serial is an untyped Ref, so its element is cast to String here; a
                    // non-String element would throw ClassCastException on the UI thread.
                    activity.addorremovewatchuser(serial.element as String, name, true)
                }
            }
            else -> activity.runOnUiThread {
                Toast.makeText(activity, "inviteadmin Error " + response?.code(), Toast.LENGTH_SHORT).show()
            }
        }
        // Runs after every branch, including the 401 path, whose retry does not use this response.
        response?.close()
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
    }
}
