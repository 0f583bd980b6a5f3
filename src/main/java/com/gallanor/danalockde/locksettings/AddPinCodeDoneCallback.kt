/*
 * After the device accepts the new list, disconnects BLE, then on the UI thread replaces the
 * activity's list with the one written and redraws it through createPINlist.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.DmiStatus
import com.welviro.dmi.models.PinCode
import org.jdeferred.DoneCallback

class AddPinCodeDoneCallback(val outer:AddPinCodeConnectContinuation, val newPincodes: ArrayList<PinCode>) : DoneCallback<DmiStatus> {
    override fun onDone(status: DmiStatus) {
        outer.activity.mService?.bleDisconnect()

        outer.activity.runOnUiThread( object : Runnable {
            override fun run() {
                outer.activity.mPinCodesArray = newPincodes

                outer.activity.createPINlist()
            }
        })

    }
}
