/*
 * Takes a token-refresh result on the UI thread: on success it repeats inviteguest with the
 * callback's stored name, otherwise it toasts the failure text.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

class InviteGuestOnResponse(private val callback: InviteguestCallback) : Function2<Boolean, String, Unit> {
    override fun invoke(bool: Boolean, text: String) {
        callback.activity.runOnUiThread{
            if(bool) {
                callback.activity.inviteguest(callback.name)
            }
            else Toast.makeText(callback.activity, "inviteguest $text", Toast.LENGTH_LONG).show()
        }
    }
}
