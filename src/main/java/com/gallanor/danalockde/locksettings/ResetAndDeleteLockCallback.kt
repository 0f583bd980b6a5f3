/*
 * Continues a BLE connect by resetting the lock and deleting it from the account. If the status is
 * not Connected, it drops the link, clears the stored authentication token and shows a toast with
 * the status. If the device is configurable, it calls deleteMe on it as a DanaDevice. The result
 * continuation first disconnects, then on the UI thread hides the loading view and clears the
 * token. On OKAY it also empties MainActivity.mAllDevices and closes the activity. On any other
 * status it hands off to the activity's resetfailed_deleteanyway. Each of these three outcomes
 * clears the authentication token.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.ekey.User
import com.gallanor.danalockde.MainActivity

class ResetAndDeleteLockCallback(private var activity: LocksettingsActivity, private var dlDevice: DLDevice) :  BluetoothLeEkeyService.BLEConnectContinuation {

        override fun callback(status: BluetoothLeEkeyService.BleStatus) {
            if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                // The link is dropped before the UI work is queued, so a failed connect does not
                // leave the BLE session open.
                activity.mService?.bleDisconnect()

                activity.runOnUiThread(object:Runnable{
                    override fun run() {
                        User.clearAuthenticationToken(activity)
                        Toast.makeText(activity, "could not connect " + status, Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                if (this.dlDevice is ConfigurableDevice) {
                    //deleteMe
                    (this.dlDevice as DanaDevice).deleteMe(activity, object : DanaDevice.SettingsContinuation() {

                        override fun run(status: DanaDevice.Status?, settingsEnum: Map<LockSetting, Int>?) {
                            // The disconnect runs on the continuation's own thread before the UI
                            // Runnable, whatever the status, including null.
                            activity.mService?.bleDisconnect()

                            if (status == DanaDevice.Status.OKAY) {
                                activity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        activity.hideloading()
                                        Toast.makeText(activity.applicationContext, "lock was resetted and deleted, " + status, Toast.LENGTH_SHORT).show()

                                        User.clearAuthenticationToken(activity)
                                        // The shared device list is emptied before finish, so the
                                        // cached devices do not outlive the deleted lock.
                                        MainActivity.mAllDevices.clear()
                                        activity.finish()
                                    }
                                })
                            } else {
                                activity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        activity.hideloading()
                                        Toast.makeText(activity.applicationContext, "failed resetlock, " + status, Toast.LENGTH_SHORT).show()

                                        //failed reset, delete anyway?
                                        User.clearAuthenticationToken(activity)
                                        // The activity takes over the failure path; the token was
                                        // already cleared just above.
                                        activity.resetfailed_deleteanyway()
                                    }
                                })
                            }
                        }
                    })

                }
            }
        }
    }
