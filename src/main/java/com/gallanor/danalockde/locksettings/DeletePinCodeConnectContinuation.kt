/*
 * Handles the connect result for deleting the PIN at a list position. On failure it disconnects
 * and posts a toast. On success it writes the current codes minus the chosen one, plus an empty
 * mode-1 entry that carries its id. DeletePinCodeDoneCallback then reads the codes back.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.PinCode
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.PinCodeAccessSupported
import com.prirevel.devices.models.DLDevice

class DeletePinCodeConnectContinuation(val activity: LocksettingsDanapadActivity, val position: Int, val dlDevice: DLDevice) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            activity.mService?.bleDisconnect()

            activity.runOnUiThread(DeletePinCodeConnectFailedRunnable(this, status))
        } else {
            // an empty entry with mode 1 under the removed code's id
            val pinCodeDiable = PinCode(activity.mPinCodesArray[position].id, 1, byteArrayOf())

            val newPinCodes = arrayListOf<PinCode>()

            // Unlike the add flow, the remaining codes keep their ids. position must be a valid
            // index, or the lookup above throws before anything is written.
            newPinCodes.addAll(activity.mPinCodesArray)
            newPinCodes.removeAt(position)
            newPinCodes.add(pinCodeDiable)

            if (dlDevice is PinCodeAccessSupported) {
                dlDevice
                    .setPinCodes(newPinCodes)
                    .done(DeletePinCodeDoneCallback(this))
                    .fail(DeletePinCodeFailCallback(this))
            }
        }
    }
}
