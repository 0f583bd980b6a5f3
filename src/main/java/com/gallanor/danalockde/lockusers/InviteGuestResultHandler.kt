/*
 * Acts as a (success, error) function that, on the UI thread, calls inviteguest again with the
 * callback's stored name, password and createLink, or shows the error in a toast.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

class InviteGuestResultHandler(private val callback: InviteguestCallback2): (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, error: String) {
        callback.activity.runOnUiThread {
            if (success) {
                callback.activity.inviteguest(callback.name, callback.password, callback.createLink)
            }
            else {
                Toast.makeText(callback.activity, "inviteguest " + error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
