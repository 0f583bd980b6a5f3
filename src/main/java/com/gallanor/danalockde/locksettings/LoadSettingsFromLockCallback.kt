package com.gallanor.danalockde.locksettings

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import kotlin.jvm.internal.Ref

/**
 * Connect continuation that reads the lock's settings once BLE is up; any status other than
 * Connected drops the link and hands the status to LoadsettingsfromlockFailedRunnable on the UI thread.
 */
class LoadSettingsFromLockCallback(val activity: LocksettingsActivity, val dlDevice: DLDevice, val serial: Ref.ObjectRef<String>) : BluetoothLeEkeyService.BLEConnectContinuation {

    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            activity.mService?.bleDisconnect()

            activity.runOnUiThread(LoadsettingsfromlockFailedRunnable(activity, status))
        } else {
            // A device that is not a ConfigurableDevice gets no callback at all here.
            if (this.dlDevice is ConfigurableDevice) {
                val configurablePelratro = this.dlDevice as ConfigurableDevice

                // Requests only the settings the device reports as valid.
                val lockSettings = configurablePelratro.validLockSettings
                configurablePelratro.getLockSettings(lockSettings, LoadsettingsfromlockSettingsContinuation(activity, dlDevice, serial))
            }
        }
    }
}
