/*
 * Runs on the UI thread after a failed add-PIN connect, and shows a short toast that names the
 * returned BLE status.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

class AddPinCodeConnectFailedRunnable(val outer: AddPinCodeConnectContinuation, val status: BluetoothLeEkeyService.BleStatus) : Runnable {

    override fun run() {
        Toast.makeText(outer.activity, "could not connect " + status, Toast.LENGTH_SHORT).show()

    }
}
