package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService

/**
 * Shows a short toast with the Bluetooth status for a failed connection and leaves the loading
 * indicator as it is.
 */
class LoadsettingsfromlockFailedRunnable(private val activity: LocksettingsActivity, private val status: BluetoothLeEkeyService.BleStatus): Runnable {
    override fun run() {
        Toast.makeText(activity, "could not connect " + status,Toast.LENGTH_SHORT).show()
    }
}
