/*
 * Reacts to the outcome of a BLE connect attempt. Once connected, it asks a DanaPadV3 to pair with
 * the lock's DMI serial number as a DMI_V3 device and passes the promise to the done and fail
 * callbacks. Every other outcome disconnects and posts a runnable to the UI thread to report it.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.Dmi_SerialNumber
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3

class UnpairBridgeWithLockConnectCallback(val activity: LockSettingsDanapadPairingActivity,
                                          private val dlDevice: DLDevice,
                                          private val serialNumberOfLock: Dmi_SerialNumber): BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
        // A null status counts as a failed connect and takes the else branch.
        if(BluetoothLeEkeyService.BleStatus.Connected == status) {
            if (dlDevice is DanaPadV3) {
                dlDevice.pairWithDmiServerDevice(serialNumberOfLock, DLDevice.DeviceModel.DMI_V3)
                    .done(UnpairBridgeWithLockDoneCallback(this))
                    .fail(UnpairBridgeWithLockFailCallback(this))

            } else {
                println("Device is no DanaPadV3")
                activity.mService?.bleDisconnect()
                activity.runOnUiThread (UnpairBridgeWithLockNotDanaPadRunnable(this))
            }
        } else {
            activity.mService?.bleDisconnect()
            activity.runOnUiThread(UnpairBridgeConnectFailedRunnable(this, status))
        }
    }
}
