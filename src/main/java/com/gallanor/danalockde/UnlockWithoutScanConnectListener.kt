/*
 * Handles the result of a Bluetooth connection made without a scan and, once connected, unlocks
 * the device and reports how that went. Control passes from callback into dlDevice.unlock, whose
 * continuation tries to close the link and ends the activity's progress before it looks at the
 * status. Each user-facing step is posted to the activity's UI thread: a status runnable for
 * connect failures, an invalid-keys dialog for handshake or permission errors, a toast for other
 * failures, and lock-state, log and push updates on success.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.keys.DLKey
import kotlin.jvm.internal.Ref

/**
 * key is a shared reference whose element is read only on success, so the DLKey it holds at that
 * moment is the one logged and pushed.
 */
class UnlockWithoutScanConnectListener(val outer: MainActivity, private val dlDevice: DLDevice?, private val key: Ref.ObjectRef<DLKey>) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        // Any status but Connected tries to drop the link and hands the status to
        // UnlockWithoutScanStatusRunnable on the UI thread, and no unlock is attempted.
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            outer.mService?.bleDisconnect()
            outer.runOnUiThread(UnlockWithoutScanStatusRunnable(this, status))
        } else if (dlDevice is LockableDevice) {
            dlDevice.unlock(object : DanaDevice.Continuation {
                override fun run(status: DanaDevice.Status?) {
                    // These two run before the status check, so the link is closed and progress
                    // ended on success and on every failure.
                    outer.mService?.bleDisconnect()
                    outer.connectToLockProgressDone()
                    if (status != DanaDevice.Status.OKAY) {
                        // A login handshake error and a permission error both show the invalidkeys
                        // dialog; this branch refreshes through UnlockWithoutScanRefreshListener,
                        // the other calls refreshKeys(true) directly.
                        if (status == DanaDevice.Status.LoginKeyHandshakeError) {
                            outer.runOnUiThread(object : Runnable {
                                override fun run() {
                                    val ad = android.app.AlertDialog.Builder(outer, R.style.CustomAlertDialog).create()
                                    ad.setTitle(outer.resources.getString(R.string.attention))
                                    ad.setMessage(outer.resources.getString(R.string.invalidkeys))
                                    // The positive button refreshes the keys through this
                                    // listener's activity.
                                    ad.setButton(AlertDialog.BUTTON_POSITIVE, outer.resources.getString(R.string.refreshkeys), UnlockWithoutScanRefreshListener(this@UnlockWithoutScanConnectListener))
                                    ad.setButton(AlertDialog.BUTTON_NEGATIVE, outer.resources.getString(R.string.cancel), object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {}
                                    })
                                    ad.show()
                                }
                            })
                        } else if (status == DanaDevice.Status.PermissionError) {
                            outer.runOnUiThread(object : Runnable {
                                override fun run() {
                                    val ad = android.app.AlertDialog.Builder(outer, R.style.CustomAlertDialog).create()
                                    ad.setTitle(outer.resources.getString(R.string.attention))
                                    ad.setMessage(outer.resources.getString(R.string.invalidkeys))
                                    ad.setButton(AlertDialog.BUTTON_POSITIVE, outer.resources.getString(R.string.refreshkeys), object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {
                                            outer.refreshKeys(true)
                                        }
                                    })
                                    ad.setButton(AlertDialog.BUTTON_NEGATIVE, outer.resources.getString(R.string.cancel), object : DialogInterface.OnClickListener {
                                        override fun onClick(di: DialogInterface, i: Int) {}
                                    })
                                    ad.show()
                                }
                            })
                        } else {
                            // Any other non-OKAY status, null included, ends in a short toast that
                            // prints it.
                            outer.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(outer, "unlock failed, " + status, Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    } else {
                        // Success work is posted to the UI thread, where the shared lock-state map
                        // and the activity's log and push calls are used.
                        outer.runOnUiThread(object : Runnable {
                            override fun run() {
                                // Mark the lock as unlocked, then log and report the event
                                MainActivity.mAllDevices_lockstate.put((key.element as DLKey).deviceId.uppercase(), 0)
                                // The same uppercased device id keys the map entry, the log and
                                // the push event.
                                val devid=(key.element as DLKey).deviceId.uppercase()
                                // The log time is in epoch seconds, which fit an Int.
                                outer.sendlog(devid, 2, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                                var alias=(key.element as DLKey).alias
                                // The push event sends the device id, the key's alias as stored,
                                // and the fixed event name UNLOCK.
                                outer.sendpushevent(
                                    devid,
                                    alias,
                                    "UNLOCK"
                                )
                            }
                        })
                    }
                }
            })
        }
    }
}
