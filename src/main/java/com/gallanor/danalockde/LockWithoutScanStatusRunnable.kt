/*
 * Runnable that shows a short toast on the owner's activity, naming the failed connection status.
 */
package com.gallanor.danalockde

import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService

internal class LockWithoutScanStatusRunnable(private val owner: BleConnectCallback, private val status: BluetoothLeEkeyService.BleStatus) : Runnable {
    override fun run() {
        Toast.makeText(owner.activity, "could not connect $status", Toast.LENGTH_SHORT).show()
    }
}
