/*
 * Redraws the activity's PIN list after the read-back.
 */
package com.gallanor.danalockde.locksettings

class DeletePinCodesRefreshRunnable(val outer: DeletePinCodesDoneCallback) : Runnable {
    override fun run() {
        outer.outer.outer.outer.outer.activity.createPINlist()
    }
}
