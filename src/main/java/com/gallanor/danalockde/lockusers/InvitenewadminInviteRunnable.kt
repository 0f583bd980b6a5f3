/*
 * Moves on with the admin invitation by passing the callback's name to inviteadmin.
 */
package com.gallanor.danalockde.lockusers

class InvitenewadminInviteRunnable(
    private val callback: InviteNewAdminCallback
) : Runnable {
    override fun run() {
        callback.activity.inviteadmin(callback.name)
    }
}
