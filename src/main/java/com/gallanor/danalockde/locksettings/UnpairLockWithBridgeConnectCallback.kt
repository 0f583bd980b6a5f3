/*
 * Reacts to a BLE connect attempt on the lock. When connected and the device implements
 * PairableWithClient, it calls setPairedDevice with the DanaPad's serial number and passes the
 * promise to the done and fail callbacks, which disconnect. Otherwise it disconnects at once and
 * posts a toast runnable to the UI thread.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.Dmi_SerialNumber
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.PairableWithClient
import com.prirevel.devices.models.DLDevice

class UnpairLockWithBridgeConnectCallback(val activity: LockSettingsDanapadPairingActivity,
                                        private val dlDevice: DLDevice,
                                        private val serialNumberOfDanapad: Dmi_SerialNumber): BluetoothLeEkeyService.BLEConnectContinuation {

    override fun callback(status: BluetoothLeEkeyService.BleStatus?) {

        // A null status, or any status other than Connected, counts as a failed connect.
        if (status == BluetoothLeEkeyService.BleStatus.Connected ) {
            if (dlDevice is PairableWithClient) {
                dlDevice.setPairedDevice(serialNumberOfDanapad)
                    .done (UnpairLockWithBridgeDoneCallback(this))
                    .fail (UnpairLockWithBridgeFailCallback(this))
            } else {
                println("Device is no PairableWithClient")
                activity.mService?.bleDisconnect()
                activity.runOnUiThread (UnpairLockWithBridgeNotPairableRunnable(this))
            }
        } else {
            activity.mService?.bleDisconnect()
            activity.runOnUiThread (UnpairLockWithBridgeConnectFailedRunnable(this, status))

        }
    }

}
