/*
 * Handles the result of a token refresh on the UI thread: success repeats isassociated on the
 * callback's activity, and failure shows the error text as a long toast.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

class IsAssociatedRetry(private val callback: LockusersActivityIsassociatedCallback) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, error: String) {
        callback.activity.runOnUiThread {
            if (success) {
                callback.activity.isassociated()
            } else {
                Toast.makeText(callback.activity, error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
