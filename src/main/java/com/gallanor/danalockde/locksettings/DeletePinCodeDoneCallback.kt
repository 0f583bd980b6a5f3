/*
 * On a successful delete write, posts the runnable that schedules a delayed read-back. BLE stays
 * connected for that read.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.DmiStatus
import org.jdeferred.DoneCallback

class DeletePinCodeDoneCallback(val outer: DeletePinCodeConnectContinuation): DoneCallback<DmiStatus> {

    override fun onDone(result: DmiStatus) {
        outer.activity.runOnUiThread(DeletePinCodesDelayedRunnable(this))
    }
}
