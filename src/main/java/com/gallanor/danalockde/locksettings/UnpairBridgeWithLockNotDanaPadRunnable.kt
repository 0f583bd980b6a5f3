/*
 * Shows a short toast saying the connected device is not a DanaPadV3; the connect callback posts
 * it to the UI thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast

class UnpairBridgeWithLockNotDanaPadRunnable(private val parent: UnpairBridgeWithLockConnectCallback): Runnable {
    override fun run() {
        Toast.makeText(
            parent.activity,
            "Device is no DanaPadV3",
            Toast.LENGTH_SHORT
        ).show()
    }
}
