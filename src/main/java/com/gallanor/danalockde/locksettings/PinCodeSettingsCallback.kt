/*
 * Runs after a BLE connect attempt and writes the Danapad PIN-code settings, taken from two
 * switches on the activity, to the lock. If the connection fails, or the device does not implement
 * PinCodeAccessSupported, it disconnects and shows a toast. Otherwise it builds a map from setting
 * to integer and sends it with setPinCodeSettings. It disconnects whether the write succeeds or
 * fails, so every path ends with bleDisconnect.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Switch
import android.widget.Toast

import com.welviro.dmi.models.PinCodeSettings
import com.prirevel.BluetoothLeEkeyService.BLEConnectContinuation
import com.prirevel.BluetoothLeEkeyService.BleStatus
import com.prirevel.devices.interfaces.PinCodeAccessSupported
import com.prirevel.devices.models.DLDevice
import com.gallanor.danalockde.R

import java.util.HashMap

class PinCodeSettingsCallback(
    private val activity: LocksettingsDanapadActivity,
    private val dlDevice: DLDevice
) : BLEConnectContinuation {

    override fun callback(status: BleStatus) {
        // Any status other than Connected is treated as a failure. The service is still told to
        // disconnect.
        if (status != BleStatus.Connected) {
            activity.mService?.bleDisconnect()
            // Toasts are posted through runOnUiThread because this callback may run off the main
            // thread.
            activity.runOnUiThread { Toast.makeText(activity, "could not connect $status", Toast.LENGTH_SHORT).show() }
        } else {
            if (dlDevice is PinCodeAccessSupported) {
                val pinCodeSettings = HashMap<PinCodeSettings.PinCodeSetting, Int>()
                // The switches are read when the connection comes up, so the values sent are their
                // states at that moment.
                val sc02 = activity.findViewById<Switch>(R.id.switch_danapad_lockwithoutcode)
                if (sc02.isChecked) {
                    pinCodeSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_EASY_LOCK] = 1
                } else {
                    pinCodeSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_EASY_LOCK] = 0
                }
                val switch01 = activity.findViewById<Switch>(R.id.switch_danapad_active)
                if (switch01.isChecked) {
                    pinCodeSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_STATUS] = 1
                } else {
                    // An inactive pad is encoded as 2, not 0. Easy lock, above, uses 1 and 0.
                    pinCodeSettings[PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_STATUS] = 2
                }
                (dlDevice as PinCodeAccessSupported).setPinCodeSettings(pinCodeSettings)
                    .done { pendingRequestStatus -> activity.mService?.bleDisconnect() }
                    .fail { dmiException ->
                        activity.mService?.bleDisconnect()
                        println("DEBUG: pinCode DMI Exception: " + dmiException.dmiError)
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "writing pin code settings DMI Exception: " + dmiException.dmiError,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            } else {
                println("Lock seems like it is not PinCodeAccessSupported")
                activity.mService?.bleDisconnect()
                activity.runOnUiThread { Toast.makeText(activity, "Lock seems like it is not PinCodeAccessSupported", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
