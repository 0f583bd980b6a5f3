/*
 * Continuation that runs after a BLE connection attempt to a lock. On a successful connection it
 * sends the device a lock command, and the lock result disconnects, ends the progress state and
 * then reports back. A successful lock records state 1 under the upper-cased device id, logs the
 * event and sends a push event. Handshake and permission errors offer a key refresh, and any other
 * outcome shows a toast. keyRef must hold a key when an OKAY result arrives, because its element
 * is dereferenced with !!.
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

internal class LockConnectCallback(private val activity: MainActivity, private val dlDevice: DLDevice, private val keyRef: Ref.ObjectRef<DLKey?>) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        if (status == BluetoothLeEkeyService.BleStatus.Connected) {
            // A connected device that is not lockable gets no lock command; the link is closed and
            // progress ended instead.
            if (dlDevice is LockableDevice) {
                (dlDevice as LockableDevice).lock(fun(status: DanaDevice.Status) {
                    // Disconnect and progress end run on the callback's thread before the status
                    // is checked, so they happen for every lock result.
                    activity.mService?.bleDisconnect()
                    activity.connectToLockProgressDone()

                    if (status == DanaDevice.Status.OKAY) {
                        activity.runOnUiThread {
                            // The device id is upper-cased for the map key, the log and the push
                            // event, so all three use one case whatever case the key holds.
                            MainActivity.mAllDevices_lockstate.put(keyRef.element!!.deviceId.toUpperCase(), 1)
                            // The log time is in epoch seconds, which fit an Int.
                            activity.sendlog(keyRef.element!!.deviceId.toUpperCase(), 1, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                            activity.sendpushevent(keyRef.element!!.deviceId.toUpperCase(), keyRef.element!!.alias, "LOCK")
                        }
                    } else if (status == DanaDevice.Status.LoginKeyHandshakeError) {
                        activity.runOnUiThread {
                            // The positive button forces a key refresh, and the negative button's
                            // handler does nothing.
                            val alertDialog = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
                            alertDialog.setTitle(activity.resources.getString(R.string.attention))
                            alertDialog.setMessage(activity.resources.getString(R.string.invalidkeys))
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.resources.getString(R.string.refreshkeys),
                                    { dialog: DialogInterface, which: Int -> activity.refreshKeys(true) })
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.resources.getString(R.string.cancel),
                                    { dialog: DialogInterface, which: Int -> })
                            alertDialog.show()
                        }
                    } else if (status == DanaDevice.Status.PermissionError) {
                        activity.runOnUiThread {
                            // A permission error gets the same dialog, text and actions as a
                            // handshake error.
                            val alertDialog = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
                            alertDialog.setTitle(activity.resources.getString(R.string.attention))
                            alertDialog.setMessage(activity.resources.getString(R.string.invalidkeys))
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.resources.getString(R.string.refreshkeys),
                                    { dialog: DialogInterface, which: Int -> activity.refreshKeys(true) })
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.resources.getString(R.string.cancel),
                                    { dialog: DialogInterface, which: Int -> })
                            alertDialog.show()
                        }
                    } else {
                        activity.runOnUiThread {
                            // The status appears in the toast through its string form.
                            Toast.makeText(activity, "lock failed, $status", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else {
                activity.mService?.bleDisconnect()
                activity.connectToLockProgressDone()
            }
        } else {
            // A failed connection still calls disconnect and ends progress before it shows the
            // status on the UI thread.
            activity.mService?.bleDisconnect()
            activity.connectToLockProgressDone()
            activity.runOnUiThread {
                Toast.makeText(activity, "could not connect $status", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
