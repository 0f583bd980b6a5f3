package com.gallanor.danalockde.locksettings

import android.os.Handler

/**
 * Runs on the UI thread so the Handler binds to the main looper and the poll is posted there.
 */
class DeletePinCodesDelayedRunnable(val outer: DeletePinCodeDoneCallback): Runnable {
    override fun run() {
        // short pause before reading the codes back from the device
        val handler = Handler()
        handler.postDelayed(DeletePinCodesPollRunnable(this), 100L)
    }
}
