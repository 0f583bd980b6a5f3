/*
 * Shows a short toast saying the device does not implement PairableWithClient; the connect
 * callback posts it to the UI thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast

class UnpairLockWithBridgeNotPairableRunnable(private val parent: UnpairLockWithBridgeConnectCallback): Runnable {
    override fun run() {
        Toast.makeText(
            parent.activity,
            "Device is no PairableWithClient",
            Toast.LENGTH_SHORT
        ).show()
    }
}
