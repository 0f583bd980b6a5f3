/*
 * Runnable that toasts the failed Bluetooth status through the outer callback's activity.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

class UnpairBridgeConnectFailedRunnable(
    private val outer: UnpairBridgeWithLockConnectCallback,
    private val status: BluetoothLeEkeyService.BleStatus?
) : Runnable {

    override fun run() {
        // A null status appears as the word null.
        Toast.makeText(outer.activity, "could not connect " + status, Toast.LENGTH_SHORT).show()
    }
}
