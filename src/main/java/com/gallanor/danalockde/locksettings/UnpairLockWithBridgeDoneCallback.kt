/*
 * Handles a resolved setPairedDevice promise by closing the BLE link, then showing a short SUCCESS
 * toast on the UI thread.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.models.DmiStatus
import org.jdeferred.DoneCallback

class UnpairLockWithBridgeDoneCallback(private val parent: UnpairLockWithBridgeConnectCallback) : DoneCallback<DmiStatus> {
            override fun onDone(result: DmiStatus?) {
                // The link is closed whatever the DmiStatus holds, since the result is never read.
                parent.activity.mService?.bleDisconnect()
                parent.activity.runOnUiThread {
                    Toast.makeText(
                        parent.activity,
                        "SUCCESS",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
