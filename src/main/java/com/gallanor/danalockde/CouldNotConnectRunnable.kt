/*
 * Shows a short toast, with outer.outer as context, saying the Bluetooth connection failed and
 * giving its status.
 */
package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

internal class CouldNotConnectRunnable(val outer: UnlockLockConnectCallback, private val status: BluetoothLeEkeyService.BleStatus?) :
    Runnable {
    override fun run() {
        Toast.makeText(outer.outer, "could not connect $status", Toast.LENGTH_SHORT).show()
    }

}
