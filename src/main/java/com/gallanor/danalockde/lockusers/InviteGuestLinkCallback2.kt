/*
 * Handles the server's answer to the guest link request from LockusersInviteAirbnbActivity. A 401
 * refreshes the access token and calls inviteguestlink again. A 200 goes on to inviteguest with
 * the address from airbnbinvite_email, the password given here and createlink true, so the guest
 * is invited and the link email follows. Other statuses and network failures end in a toast.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.gallanor.danalockde.SDUhelperclass
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class InviteGuestLinkCallback2(private val activity: LockusersInviteAirbnbActivity, val password: String) :
    Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        if (response != null && response.code() == 401) {
            //Access Token ist abgelaufen
            response.close()
            SDUhelperclass.getnewuseraccesstoken("inviteguestlink", retryInviteGuestLinkAfterTokenRefresh(this))
        } else if (response != null && response.code() == 200) {

            val responseData = response.body()?.string()


            activity.runOnUiThread(finishInviteGuestlink(this))
        } else {
            response?.close()
            activity.runOnUiThread(showInviteGuestlinkError(this, response))
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
        activity.runOnUiThread {
            Toast.makeText(activity, "inviteguestlink Error " + e?.message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The refresh calls this with its outcome: success repeats the link request from the start,
     * and failure shows the refresh error in a long toast.
     */
    private fun retryInviteGuestLinkAfterTokenRefresh(callback: InviteGuestLinkCallback2): Function2<Boolean, String, Unit> {
        return { success, error ->
            activity.runOnUiThread {
                if (success) {
                    activity.inviteguestlink()
                } else {
                    Toast.makeText(
                        activity,
                        "inviteguestlink " + error,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun finishInviteGuestlink(callback: InviteGuestLinkCallback2): Function0<Unit> {
        return {
            // airbnbinvite_email is read as it is when this runs on the UI thread, not as it was
            // when the request was sent.
            activity.inviteguest(activity.airbnbinvite_email.toString(), password, true)
        }
    }

    private fun showInviteGuestlinkError(callback: InviteGuestLinkCallback2, response: Response?): Function0<Unit> {
        return {
            Toast.makeText(activity, "inviteguestlink Error " + response?.code(), Toast.LENGTH_SHORT)
                .show()
        }
    }
}
