/*
 * Handles a rejected delete-PIN write. It disconnects BLE, prints the DMI error to standard
 * output, and shows that error in a toast on the UI thread. The activity's list and the displayed
 * PIN list are left unchanged.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.exceptions.DmiException
import org.jdeferred.FailCallback

class DeletePinCodeFailCallback(val outer: DeletePinCodeConnectContinuation): FailCallback<DmiException> {
    override fun onFail(exception: DmiException) {
        outer.activity.mService?.bleDisconnect()

        println("DEBUG: pinCode DMI Exception: ${exception.dmiError}")
        outer.activity.runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(
                    outer.activity,
                    "write pin codes DMI Exception: ${exception.dmiError}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }
}
