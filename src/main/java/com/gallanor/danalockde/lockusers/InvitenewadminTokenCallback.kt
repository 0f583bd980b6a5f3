/*
 * Handles the result of an access-token refresh on the UI thread: on success it calls
 * invitenewadmin again, otherwise it shows a long toast with the error text.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

class InvitenewadminTokenCallback(
    private val callback: InviteNewAdminCallback
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, error: String) {
        callback.activity.runOnUiThread {
            if (success) {
                callback.activity.invitenewadmin()
            } else {
                Toast.makeText(
                    callback.activity,
                    "invitenewadmin $error",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
