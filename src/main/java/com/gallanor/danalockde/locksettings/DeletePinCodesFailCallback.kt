/*
 * Handles a failed read-back after a delete. It disconnects BLE, prints the DMI error, and posts a
 * toast; the PIN list is not redrawn.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.exceptions.DmiException
import org.jdeferred.FailCallback

class DeletePinCodesFailCallback(val outer: DeletePinCodesPollRunnable) : FailCallback<DmiException> {
    override fun onFail(exception: DmiException) {
        outer.outer.outer.outer.activity.mService?.bleDisconnect()

        println("DEBUG: pinCode DMI Exception: ${exception.dmiError}")
        outer.outer.outer.outer.activity.runOnUiThread(DeletePinCodesFailToastRunnable(this, exception))
    }
}
