/*
 * Receives the settings read from a lock and decides which settings view the LocksettingsActivity
 * shows. For a DMIDevice it first requests device info and, when the version is present, records
 * it under the upper-cased serial and triggers checklatestFW. Any other device is disconnected and
 * judged on the settings status alone. Success sets loadsettingswassuccessful and shows the
 * settings with the lock in range, while failure shows a toast and the view without it. All UI
 * work is posted to the UI thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.gallanor.danalockde.MainActivity
import kotlin.jvm.internal.Ref

class LoadsettingsfromlockSettingsContinuation(private val activity: LocksettingsActivity, private val dlDevice: DLDevice, private val serial: Ref.ObjectRef<String>): DanaDevice.SettingsContinuation() {
    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        if (dlDevice is DMIDevice) {
            dlDevice.getDeviceInfo(object : DMIDevice.DeviceInfoContinuation() {
                override fun run(
                    deviceStatus: DanaDevice.Status?,
                    model: DLDevice.DeviceModel?,
                    hardwareVersion: String?,
                    firmwareVersion: String?,
                    firmwareInfo: String?
                ) {
                    // The version is stored whenever the settings read succeeded, even if the
                    // device-info status is not OKAY.
                    if(status == DanaDevice.Status.OKAY && firmwareVersion !=  null) {
                        MainActivity.mAllDevices_FirmwareVersion.put(serial.element.toUpperCase(), firmwareVersion)
                        activity.runOnUiThread{
                            activity.checklatestFW()
                        }
                    }
                    // Both the settings read and the device-info request must be OKAY. If either
                    // fails, the screen falls back to the view without the lock in range.
                    if (status != DanaDevice.Status.OKAY || deviceStatus != DanaDevice.Status.OKAY) {
                        activity.runOnUiThread {
                            activity.hideloading()
                            Toast.makeText(activity.applicationContext, "failed to load settings, " + status, Toast.LENGTH_SHORT).show()
                            activity.showsettings_withoutlockinrange()
                        }
                        return
                    }
                    activity.runOnUiThread {
                        activity.hideloading()
                        activity.loadsettingswassuccessful = true
                        activity.showsettings_withlockinrange(settings)
                    }
                }
            })
        } else {
            // The Bluetooth connection is dropped before the status check, so this happens on
            // success and failure alike.
            activity.mService?.bleDisconnect()
            if (status != DanaDevice.Status.OKAY) {
                activity.runOnUiThread {
                    activity.hideloading()
                    Toast.makeText(activity.applicationContext, "failed to load settings, " + status, Toast.LENGTH_SHORT).show()
                    activity.showsettings_withoutlockinrange()
                }
                return
            }
            activity.runOnUiThread {
                activity.hideloading()
                activity.loadsettingswassuccessful = true
                activity.showsettings_withlockinrange(settings)
            }
        }
    }
}
