/*
 * Runs on the UI thread after a failed delete-PIN connect, and shows a short toast with the BLE
 * status that was returned.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

class DeletePinCodeConnectFailedRunnable(val outer: DeletePinCodeConnectContinuation, val status: BluetoothLeEkeyService.BleStatus) :
    Runnable {

    override fun run() {
        Toast.makeText(outer.activity, "could not connect " + status, Toast.LENGTH_SHORT)
            .show()
    }
}
