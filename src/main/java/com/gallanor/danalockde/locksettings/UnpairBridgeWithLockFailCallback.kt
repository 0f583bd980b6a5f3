/*
 * Handles a rejected pairWithDmiServerDevice promise. It disconnects BLE, then shows the DMI error
 * in a short toast, posted through runOnUiThread because toasts are shown from the UI thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.exceptions.DmiException
import org.jdeferred.FailCallback

class UnpairBridgeWithLockFailCallback(private val parent: UnpairBridgeWithLockConnectCallback): FailCallback<DmiException> {
    override fun onFail(result: DmiException?) {
        parent.activity.mService?.bleDisconnect()
        parent.activity.runOnUiThread {
            Toast.makeText(
                parent.activity,
                "pairWithDmiServerDevice DMI Exception: ${result!!.dmiError}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
