/*
 * Handles the result of the Bluetooth LE connect step of unlocking. Any status other than
 * Connected disconnects, ends the activity's progress state and shows a could-not-connect message
 * on the UI thread. On success, a ConfigurableDevice has its valid settings read, and
 * UnlockLockSettingsCallback continues the chain.
 */
package com.gallanor.danalockde

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import kotlin.jvm.internal.Ref

internal class UnlockLockConnectCallback(val outer: MainActivity, val dlDevice: DLDevice, val key: Ref.ObjectRef<DLKey>): BluetoothLeEkeyService.BLEConnectContinuation {

    override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
        if(status != BluetoothLeEkeyService.BleStatus.Connected){
            outer.mService?.bleDisconnect()
            outer.connectToLockProgressDone()
            outer.runOnUiThread(CouldNotConnectRunnable(this, status))
            return
        }

        if(dlDevice is ConfigurableDevice) {
            dlDevice.getLockSettings(dlDevice.validLockSettings,
                    UnlockLockSettingsCallback(this, dlDevice))
        }
    }
}
