/*
 * Continues a BLE connection attempt by unlocking the connected device and reporting the outcome.
 * A failed connection, and every finished unlock, first disconnects through activity.mService and
 * calls connectToLockProgressDone before any message. Unlock failures split into key problems,
 * which offer a key refresh, and other statuses, which are shown as a toast. A success records the
 * lock state, sends a log entry and sends a push event for the key's device. The key arrives as a
 * Ref.ObjectRef, so its element is read only when the unlock finishes.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService.BLEConnectContinuation
import com.prirevel.BluetoothLeEkeyService.BleStatus
import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice.Continuation
import com.prirevel.devices.models.DanaDevice.Status
import com.prirevel.keys.DLKey
import java.util.Locale
import kotlin.jvm.internal.Ref

class UnlockBleCallback(private val activity: MainActivity, private val dlDevice: DLDevice, private val key: Ref.ObjectRef<DLKey>) : BLEConnectContinuation {
    override fun callback(status: BleStatus) {
        // Any status other than Connected counts as failure, and the status name goes into the
        // toast text.
        if (status != BleStatus.Connected) {
            // With mService null, the ?. call skips the disconnect, but the progress still ends.
            activity.mService?.bleDisconnect()
            activity.connectToLockProgressDone()

            activity.runOnUiThread(Runnable { Toast.makeText(activity, "could not connect $status", Toast.LENGTH_SHORT).show() })
        }
        else if (dlDevice is LockableDevice) {
            (dlDevice as LockableDevice).unlock(object : Continuation {
                override fun run(status: Status) {
                    // This cleanup runs on the continuation's calling thread for every status;
                    // only the dialogs and toasts below are posted to the UI thread.
                    activity.mService?.bleDisconnect()
                    activity.connectToLockProgressDone()
                    if (status != Status.OKAY) {
                        // LoginKeyHandshakeError and PermissionError show the same invalidkeys
                        // dialog. Its positive button calls refreshKeys(true), and cancel only
                        // closes it.
                        if(status==Status.LoginKeyHandshakeError){
                            activity.runOnUiThread({
                                var loginkeyerrordialog=AlertDialog.Builder(activity,R.style.CustomAlertDialog).create()
                                loginkeyerrordialog.setTitle(activity.resources.getString(R.string.attention))
                                loginkeyerrordialog.setMessage(activity.resources.getString(R.string.invalidkeys))
                                loginkeyerrordialog.setButton(AlertDialog.BUTTON_POSITIVE,activity.resources.getString(R.string.refreshkeys)) {_,_ ->
                                    activity.refreshKeys(true) }
                                loginkeyerrordialog.setButton(AlertDialog.BUTTON_NEGATIVE,activity.resources.getString(R.string.cancel)) { _,_ -> }
                                loginkeyerrordialog.show()
                            })
                        }
                        else if(status==Status.PermissionError){
                            activity.runOnUiThread{
                                var invalidKeysDialog=AlertDialog.Builder(activity,R.style.CustomAlertDialog).create()
                                invalidKeysDialog.setTitle(activity.resources.getString(R.string.attention))
                                invalidKeysDialog.setMessage(activity.resources.getString(R.string.invalidkeys))
                                invalidKeysDialog.setButton(AlertDialog.BUTTON_POSITIVE,activity.resources.getString(R.string.refreshkeys)) {_,_ ->
                                    activity.refreshKeys(true) }
                                invalidKeysDialog.setButton(AlertDialog.BUTTON_NEGATIVE,activity.resources.getString(R.string.cancel)) { _,_ -> }
                                invalidKeysDialog.show()

                            }
                        }
                        else
                            activity.runOnUiThread(Runnable { Toast.makeText(activity, "unlock failed, $status", Toast.LENGTH_SHORT).show() })
                    } else {
                        activity.runOnUiThread({
                            // The !! throws if the key reference holds null when the unlock
                            // succeeds.
                            val address = key.element!!.deviceId.uppercase(Locale.getDefault())
                            // Stores 0 for this uppercased address, replacing any earlier value.
                            MainActivity.mAllDevices_lockstate.put(address, 0)
                            // The log time is in epoch seconds, which fit an Int.
                            activity.sendlog(address, 2, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                            // The push event carries the key's alias and the fixed action text
                            // UNLOCK.
                            activity.sendpushevent(address, key.element!!.alias, "UNLOCK")
                        })
                    }
                }
            }
            )
        }
    }
}
