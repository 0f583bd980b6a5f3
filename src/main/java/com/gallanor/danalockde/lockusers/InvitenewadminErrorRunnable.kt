/*
 * Shows a short toast with the HTTP status of a failed invite-new-admin response, using the
 * callback's activity; a null response shows "null".
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import okhttp3.Response

class InvitenewadminErrorRunnable(
    private val callback: InviteNewAdminCallback,
    private val response: Response?
) : Runnable {
    override fun run() {
        Toast.makeText(
            callback.activity,
            "invitenewadmin Error " + response?.code(),
            Toast.LENGTH_SHORT
        ).show()
    }
}
