/*
 * Runs after a BLE connect attempt and, if it succeeded, enrolls the lock under the given name and
 * reports the outcome. A failed connect disconnects, clears the stored authentication token and
 * shows a toast with the status. A successful connect hands off to the device's enrollDevice,
 * whose result closure disconnects and broadcasts ENROLLMENT_FAILED or ENROLLMENT_DONE through
 * LocalBroadcastManager. Token clearing and broadcasts run on the activity's UI thread.
 */
package com.gallanor.danalockde.installlock

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.BluetoothLeEkeyService.BleStatus
import com.prirevel.devices.interfaces.EnrollableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.ekey.User

// execute if EnrollableDevice and successfully connected
internal class EnrollLockCallback(val activity: InstallLock2Activity, val dlDevice: DLDevice, val lockname: String) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BleStatus) {
        if (status != BleStatus.Connected) {
            activity.mService?.bleDisconnect()
            activity.runOnUiThread{
                // The token is cleared on each exit path that reaches the UI thread, so every
                // attempt needs a fresh token.
                User.clearAuthenticationToken(activity)
                val toast: Toast = Toast.makeText(activity, "could not connect " + status, Toast.LENGTH_SHORT)
                toast.show()
            }
            return
        }

        //successfull connected

        (dlDevice as? EnrollableDevice ?:  return). enrollDevice(activity, lockname) {  status ->
            activity.mService?.bleDisconnect()
            // Disconnect is requested before the status is checked, so the link is released
            // whatever the enrollment outcome.
            if (status != DanaDevice.Status.OKAY) {
                activity.runOnUiThread {
                    User.clearAuthenticationToken(activity)
                    val lockinstallfailintent = Intent("ENROLLMENT_FAILED")
                    // On failure the extra is the status name as a String.
                    lockinstallfailintent.putExtra("status", status.name)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(lockinstallfailintent)
                }
                return@enrollDevice
            }
            else {
                activity.runOnUiThread {
                    User.clearAuthenticationToken(activity)
                    val lockinstallsuccessintent = Intent("ENROLLMENT_DONE")
                    // On success the enum itself goes in as a Serializable extra, unlike the
                    // failure path's String, so receivers must read the two differently.
                    lockinstallsuccessintent.putExtra("status", status)
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(lockinstallsuccessintent)
                }
                return@enrollDevice
            }
        }
    }
}
