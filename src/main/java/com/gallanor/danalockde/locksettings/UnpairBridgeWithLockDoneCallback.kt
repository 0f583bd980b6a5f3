/*
 * Handles a resolved pairing promise by closing the BLE link, then posting a runnable to the UI
 * thread; the DmiStatus is never read.
 */
package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.DmiStatus
import org.jdeferred.DoneCallback

class UnpairBridgeWithLockDoneCallback(val outer: UnpairBridgeWithLockConnectCallback): DoneCallback<DmiStatus> {
    override fun onDone(result: DmiStatus?) {
        outer.activity.mService?.bleDisconnect()
        outer.activity.runOnUiThread(UnpairBridgeDoneRunnable(this))
    }
}
