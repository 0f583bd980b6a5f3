/*
 * Hides the loading indicator of the callback's activity when run.
 */
package com.gallanor.danalockde.lockusers

class IsAssociatedOnResponseRunnable(private val callback: LockusersActivityIsassociatedCallback) : Runnable {
    override fun run() {
        callback.activity.hideloading()
    }
}
