/*
 * Handles the result of a Bluetooth connect made to add a PIN code. On failure it disconnects and
 * posts a toast to the UI thread. On success it turns the entered digits into bytes, rebuilds the
 * activity's list with ids renumbered from 1, appends the new code, and writes the list to the
 * device, whose done or fail callback then takes over.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.PinCode
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.PinCodeAccessSupported
import com.prirevel.devices.models.DLDevice

class AddPinCodeConnectContinuation(val activity: LocksettingsDanapadActivity, val pinCode: String, val dlDevice: DLDevice) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            activity.mService?.bleDisconnect()

            activity.runOnUiThread(AddPinCodeConnectFailedRunnable(this, status))
        } else {
            // Each character becomes its numeric value, so "1907" gives the bytes 1, 9, 0, 7.
            val numbers = pinCode.toCharArray().map {
                Character.getNumericValue(it).toByte()
            }.toByteArray()

            // The id is one past the current count; with three stored codes the new one gets id 4,
            // which is the next number after the renumbered entries.
            val newPinCode = PinCode(activity.mPinCodesArray.size + 1, 2, numbers)

            val newPincodes = arrayListOf<PinCode>()

            // existing codes are renumbered from 1 before the new one is appended
            for ((index, pinCode) in activity.mPinCodesArray.withIndex()) {
                val existingPinCode = PinCode(index + 1, 2, pinCode.pinCodeBytes)

                newPincodes.add(existingPinCode)
            }

            newPincodes.add(newPinCode)

            if (dlDevice is PinCodeAccessSupported) {
                dlDevice
                    .setPinCodes(newPincodes)
                        .done(AddPinCodeDoneCallback(this, newPincodes))
                        .fail(AddPinCodeFailCallback(this))
            }
        }
    }
}
