/*
 * Handles the reply to the guest-link invite request and steers LockusersInviteActivity from it.
 * The loading indicator is hidden first on every path. A 401 refreshes the token and, if that
 * works, calls inviteguestlink again. A 200 moves on to inviteguest with the guest's full address
 * and password. Any other status, or a transport failure, ends in a toast. Toasts and follow-up
 * calls on the activity are posted with runOnUiThread.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.emaildomain
import com.gallanor.danalockde.emaildomain_gerda
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteguestlinkCallback(
    private val activity: LockusersInviteActivity,
    private val name: String,
    private val password: String
) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        when {
            // The response is closed before the token refresh, so it is not held open while the
            // retry runs.
            response?.code() == 401 -> {
                response?.close()
                SDUhelperclass.getnewuseraccesstoken("inviteguestlink") { success, error ->
                    activity.runOnUiThread {
                        if (success) {
                            activity.inviteguestlink()
                        } else {
                            Toast.makeText(
                                activity,
                                "inviteguestlink $error",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
            response?.code() == 200 -> {
                // The body is read only to consume it, since string() also closes it.
                response.body()?.string()
                activity.runOnUiThread {
                    // The address is the name plus a domain that depends on the build partner, for
                    // example name plus emaildomain_gerda in gerdalock builds.
                    if (BuildConfig.partner.equals("gerdalock")) {
                        activity.inviteguest("$name$emaildomain_gerda", password, true)
                    } else {
                        activity.inviteguest("$name$emaildomain", password, true)
                    }
                }
            }
            else -> {
                // A null response also lands here, and the toast then reads "Error null".
                response?.close()
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "inviteguestlink Error " + response?.code(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "inviteguestlink " + e?.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
