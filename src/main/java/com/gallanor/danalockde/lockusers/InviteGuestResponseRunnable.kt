/*
 * Hides the callback activity's loading indicator and prints the invite response's status code,
 * which is null without a response.
 */
package com.gallanor.danalockde.lockusers

import okhttp3.Response

class InviteGuestResponseRunnable(private val callback: InviteguestCallback2, private val response: Response?): Runnable {
    override fun run() {
        callback.activity.hideloading()
        println("inviteguest response body: " + response?.code())
    }
}
