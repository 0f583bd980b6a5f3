/*
 * Runs after a BLE connect attempt and asks the device to identify itself, then disconnects. A
 * failed connect shows a short toast with the connection status. A non-OKAY identify result shows
 * a short toast with that status. An OKAY result shows nothing.
 */
package com.gallanor.danalockde.installlock

import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.BluetoothLeEkeyService.BleStatus
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice

// asks the lock to identify itself once connected
internal class IdentifyLockCallback(val activity: InstallLock2Activity, val dlDevice: DLDevice) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BleStatus) {
        if (status != BleStatus.Connected) {
            activity.mService?.bleDisconnect()
            activity.runOnUiThread{
                val toast: Toast = Toast.makeText(activity, "could not connect " + status, Toast.LENGTH_SHORT)
                toast.show()
            }
            return
        }
        //successfull connected


        dlDevice.identify() {  status ->
            activity.mService?.bleDisconnect()
            // Disconnect is requested before the result is checked, so both outcomes release the
            // link.
            if (status != DanaDevice.Status.OKAY) {
                activity.runOnUiThread {
                    val toast: Toast = Toast.makeText(activity,"identifylock failed, " + status , Toast.LENGTH_SHORT)
                    toast.show()
                }
                return@identify
            }
            else {
                activity.runOnUiThread {

                }
                return@identify
            }
        }

    }
}
