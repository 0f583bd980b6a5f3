/*
 * Continues a BLE connect by writing the settings held in the static
 * LocksettingsActivity.msettings to a configurable lock. If the connect fails, it disconnects and
 * shows a toast with the status. After a save attempt, the continuation disconnects, then on the
 * UI thread hides the loading view. On both success and failure it calls
 * check_if_lockname_should_be_changed, so the name step always follows a save attempt; a failed
 * save adds a toast with the status. Non-configurable devices get no save and no further UI.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

class SaveSettingsCallback(private var activity: LocksettingsActivity, private var dlDevice: DLDevice) : BluetoothLeEkeyService.BLEConnectContinuation {

    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            activity.mService?.bleDisconnect()

            activity.runOnUiThread(object:Runnable{
                override fun run() {
                    Toast.makeText(activity, "could not connect " + status, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            if (this.dlDevice is ConfigurableDevice) {
                val configurablePelratro = this.dlDevice as ConfigurableDevice
                // msettings is read when the connection comes up, so edits made while connecting
                // are included in what is saved.
                configurablePelratro.saveLockSettings(LocksettingsActivity.msettings, object : DanaDevice.SettingsContinuation() {

                    override fun run(status: DanaDevice.Status?, settingsEnum: Map<LockSetting, Int>?) {
                        // Disconnecting first, whatever the status, means the BLE link is closed
                        // before any UI follow-up, including the lock-name check.
                        activity.mService?.bleDisconnect()

                        if (status == DanaDevice.Status.OKAY) {
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    activity.hideloading()
                                    activity.check_if_lockname_should_be_changed()
                                }
                            })
                        } else {
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    activity.hideloading()
                                    Toast.makeText(activity.applicationContext, "failed to save settings, " + status, Toast.LENGTH_SHORT).show()
                                    activity.check_if_lockname_should_be_changed()
                                }
                            })
                        }
                    }
                })

            }
        }
    }

}
