/*
 * Shows a short toast with the BLE status that was not Connected; a null status prints as "null"
 * through the string template.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

class UnpairLockWithBridgeConnectFailedRunnable(private val parent: UnpairLockWithBridgeConnectCallback, private val status: BluetoothLeEkeyService.BleStatus?): Runnable {
    override fun run() {
        Toast.makeText(
            parent.activity,
            "could not connect $status",
            Toast.LENGTH_SHORT
        ).show()
    }
}
