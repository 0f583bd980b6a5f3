/*
 * Handles a rejected setPairedDevice promise by disconnecting BLE, then posting a short toast with
 * the exception's dmiError to the UI thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.exceptions.DmiException
import org.jdeferred.FailCallback

class UnpairLockWithBridgeFailCallback(private val parent: UnpairLockWithBridgeConnectCallback): FailCallback<DmiException> {
    override fun onFail(result: DmiException?) {
        parent.activity.mService?.bleDisconnect()
        parent.activity.runOnUiThread {
            Toast.makeText(
                parent.activity,
                "setPairedDevice DMI Exception: ${result!!.dmiError}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
