/*
 * Receives the codes read back after a delete. It disconnects BLE, stores the whole result in
 * mPinCodes, and rebuilds mPinCodesArray, then redraws on the UI thread. The four-step outer chain
 * leads back to the activity.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.PinCodes
import org.jdeferred.DoneCallback

class DeletePinCodesDoneCallback(val outer: DeletePinCodesPollRunnable): DoneCallback<PinCodes> {
    override fun onDone(result: PinCodes) {
        outer.outer.outer.outer.activity.mService?.bleDisconnect()

        outer.outer.outer.outer.activity.mPinCodes = result

        outer.outer.outer.outer.activity!!.mPinCodesArray.clear()

        for (pinCode in result.pinCodes) {
            // Entries with an empty pinCodeString are left out of the displayed list.
            if (pinCode.pinCodeString != "") {
                outer.outer.outer.outer.activity.mPinCodesArray.add(pinCode)
            }
        }

        outer.outer.outer.outer.activity.runOnUiThread(
            DeletePinCodesRefreshRunnable(
                this
            )
        )
    }
}
