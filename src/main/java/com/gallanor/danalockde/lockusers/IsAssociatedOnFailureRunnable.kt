/*
 * Hides the loading indicator of the callback's activity when run.
 */
package com.gallanor.danalockde.lockusers

class IsAssociatedOnFailureRunnable(private val callback: LockusersActivityIsassociatedCallback) : Runnable {
    override fun run() {
        callback.activity.hideloading()
    }
}
