/*
 * Runnable that shows a short toast with the failed BLE status, using the owning listener's outer
 * object as the toast's context.
 */
package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

class UnlockWithoutScanStatusRunnable(private val owner: UnlockWithoutScanConnectListener, private val status: BluetoothLeEkeyService.BleStatus) : Runnable {
    override fun run() {
        Toast.makeText(owner.outer, "could not connect $status", Toast.LENGTH_SHORT).show()
    }
}
