/*
 * Handles the server's answer to inviting a guest from LockusersInviteAirbnbActivity. Status 401
 * refreshes the access token and retries inviteguest with the same name, password and createlink.
 * 422 reports that the user does not exist. 200 adds the guest as watch user of the lock whose
 * serial is held in serial and, when createlink is set, opens an email to the guest with a sign-in
 * link. Every other status, and a network failure, ends in a toast, and all UI work is posted to
 * the UI thread.
 */
package com.gallanor.danalockde.lockusers

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.appredirect
import com.gallanor.danalockde.appredirect_bks
import com.gallanor.danalockde.appredirect_biffar
import com.gallanor.danalockde.appredirect_gerda
import com.gallanor.danalockde.appredirect_schueco
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * serial is a Ref shared with the caller. Its element is read only when the success lambda runs,
 * and it must hold a String then, or the cast fails.
 */
private class InviteGuestCallback3(
    private val activity: LockusersInviteAirbnbActivity,
    private val name: String,
    private val password: String,
    private val createlink: Boolean,
    private val serial: Ref.ObjectRef<*>
) :
    Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        if (response != null && response.code() == 401) {
            response.close()
            //Access Token ist abgelaufen
            SDUhelperclass.getnewuseraccesstoken("inviteguest", retryInviteGuestAfterTokenRefresh(this))
        } else if (response != null && response.code() == 422) {
            response.close()
            activity.runOnUiThread(showInviteGuestUserMissing(this))
        } else if (response != null && response.code() == 200) {

            val responseData = response.body()?.string()

            activity.runOnUiThread(finishInviteGuest(this))
        } else {
            response?.close()
            activity.runOnUiThread(showInviteGuestError(this, response))
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        // A network failure hides the loading indicator and shows the error as a toast.
        activity.hideloading()
        activity.runOnUiThread {
            Toast.makeText(activity, "inviteguest Error " + e?.message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The token refresh calls the returned lambda with its outcome. On success the same invite is
     * sent again, which starts a new request and a new callback; otherwise the refresh error is
     * shown in a long toast.
     */
    private fun retryInviteGuestAfterTokenRefresh(callback: InviteGuestCallback3): Function2<Boolean, String, Unit> {
        return { success, error ->
            activity.runOnUiThread {
                if (success) {
                    activity.inviteguest(name,password,createlink)

                } else {
                    Toast.makeText(
                        activity,
                        "inviteguest " + error,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun showInviteGuestUserMissing(callback: InviteGuestCallback3): Function0<Unit> {
        return {
            Toast.makeText(activity, R.string.userdoesnotexist, Toast.LENGTH_LONG).show()
        }
    }

    private fun finishInviteGuest(callback: InviteGuestCallback3): Function0<Unit> {
        // On every 200 the guest is first added as watch user of the lock with that serial; the
        // email follows only when createlink is set.
        return {
            //addorremovewatchuser


            activity.addorremovewatchuser((this.serial.element as String), name)



            if (createlink) {
                // name serves as the recipient address, both in the mailto URI and in EXTRA_EMAIL.
                val emailIntent =
                    Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", name, null))

                emailIntent.putExtra(Intent.EXTRA_EMAIL, name)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.airbnbinvitesubject))
                if ("gerdalock".equals("schueco")) {
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT, activity.getString(R.string.airbnbinvite) + " " + appredirect_schueco + name + "&%20" + password
                    )
                } else if ("gerdalock".equals("gerdalock")) {
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        activity.getString(R.string.airbnbinvite) + " " + appredirect_gerda + name + "&%20" + password
                    )
                } else if ("gerdalock".equals("biffar")) {
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        activity.getString(R.string.airbnbinvite) + " " + appredirect_biffar + name + "&%20" + password
                    )
                } else if ("gerdalock".equals("biffar")) {
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        activity.getString(R.string.airbnbinvite) + " " + appredirect_bks + name + "&%20" + password
                    )
                } else {
                    emailIntent.putExtra(
                        Intent.EXTRA_TEXT, activity.getString(R.string.airbnbinvite) + " " + appredirect + name + "&%20" + password
                    )
                }
                // The chooser asks the user which app sends the mail.
                activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        }
    }

    private fun showInviteGuestError(callback: InviteGuestCallback3, response: Response?): Function0<Unit> {
        return {
            Toast.makeText(activity, "inviteguest Error " + response?.code(), Toast.LENGTH_SHORT)
                .show()
        }
    }
}
