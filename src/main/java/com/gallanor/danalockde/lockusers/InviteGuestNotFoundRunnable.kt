/*
 * Shows a long toast on the callback's activity saying the invited user does not exist.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

import com.gallanor.danalockde.R

class InviteGuestNotFoundRunnable(private val callback: InviteguestCallback2): Runnable {
    override fun run() {
        Toast.makeText(callback.activity, R.string.userdoesnotexist, Toast.LENGTH_LONG).show()
    }
}
