/*
 * Connects to a lock over Bluetooth LE, then locks it and reports the outcome. The service calls
 * callback() with the connect status. A failed connect disconnects and hands the status to a
 * UI-thread runnable. A successful connect asks the device to lock. The lock continuation always
 * disconnects and ends the progress display before it branches on the lock Status. Every UI change
 * is posted through runOnUiThread.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.BluetoothLeEkeyService.BleStatus
import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.DanaDevice.Status
import com.prirevel.keys.DLKey
import java.util.Locale
import kotlin.jvm.internal.Ref

/*
Connect callback
*/
class BleConnectCallback(var activity:MainActivity, private var device:DLDevice?, private var key: Ref.ObjectRef<DLKey?>) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status : BleStatus) {
        // Any status other than Connected ends the attempt here, so no lock command is sent over a
        // link that is not up.
        if (status != BleStatus.Connected) {
            (activity.mService?.bleDisconnect())
            val runnable = LockWithoutScanStatusRunnable(this, status)
            activity.runOnUiThread(runnable)
            return
        }

        // A device that does not implement LockableDevice ends the callback with no lock attempt
        // and no UI feedback, and the link stays as it is.
        val lockableDevice = device as? LockableDevice ?: return

        lockableDevice.lock(object : DanaDevice.Continuation {
            override fun run(status : Status) {
                (activity.mService?.bleDisconnect())
                activity.connectToLockProgressDone()
                if (status != Status.OKAY) {
                    // A handshake error and a permission error each get their own UI. Every other
                    // failure status only shows a short toast with the status text.
                    if (status==Status.LoginKeyHandshakeError) activity.runOnUiThread(LockWithoutScanHandshakeErrorRunnable(this@BleConnectCallback))
                    else if (status==Status.PermissionError) activity.runOnUiThread(

                        object : Runnable {
                            override fun run() {
                                // The negative button only dismisses, while the positive one
                                // starts a key refresh through LockWithoutScanRefreshKeysListener.
                                val builder = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
                                builder.setTitle(activity.resources.getString(R.string.attention))
                                builder.setMessage(activity.resources.getString(R.string.invalidkeys))
                                builder.setButton(DialogInterface.BUTTON_POSITIVE, activity.resources.getString(R.string.refreshkeys), LockWithoutScanRefreshKeysListener(this@BleConnectCallback))
                                builder.setButton(DialogInterface.BUTTON_NEGATIVE, activity.resources.getString(R.string.cancel), LockWithoutScanCancelListener)
                                builder.show()
                            }
                        }
                    )
                    else activity.runOnUiThread(
                        object : Runnable {
                            override fun run() {
                                Toast.makeText(activity, "locking failed, " + status, Toast.LENGTH_SHORT).show();
                            }
                        })
                }
                else {
                    activity.runOnUiThread(
                        object : Runnable {
                            // The device id is read from the shared Ref when this runs, not when
                            // the callback was built. The !! calls throw if the key, its deviceId
                            // or its alias is null.
                            override fun run() {
                                (MainActivity.mAllDevices_lockstate.put((key.element?.deviceId!!).uppercase(Locale.getDefault()), 0))
                                // The log time is in epoch seconds, which fit an Int.
                                activity.sendlog((key.element?.deviceId!!).uppercase(Locale.getDefault()), 1, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                                activity.sendpushevent((key.element?.deviceId!!).uppercase(Locale.getDefault()),(key.element?.alias!!),"LOCK")
                            }
                        })
                }
            }
        })
    }
}
