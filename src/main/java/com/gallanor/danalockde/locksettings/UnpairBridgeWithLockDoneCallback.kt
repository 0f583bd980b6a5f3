package com.gallanor.danalockde.locksettings

import com.welviro.dmi.models.DmiStatus
import org.jdeferred.DoneCallback

/**
 * Disconnects before reporting success, so the link is closed whatever the UI does next.
 */
class UnpairBridgeWithLockDoneCallback(private val parent: UnpairBridgeWithLockConnectCallback): DoneCallback<DmiStatus> {
    override fun onDone(result: DmiStatus?) {
        parent.activity.mService?.bleDisconnect()
        parent.activity.runOnUiThread(UnpairBridgeWithLockSuccessRunnable(this))
    }
}
