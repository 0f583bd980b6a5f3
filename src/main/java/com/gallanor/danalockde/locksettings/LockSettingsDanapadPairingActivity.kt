package com.gallanor.danalockde.locksettings

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.welviro.dmi.Dmi_SerialNumber
import com.welviro.dmi.exceptions.DmiException
import com.welviro.dmi.models.DevicePairing
import com.welviro.dmi.models.DmiStatus
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3
import com.prirevel.ekey.ServerResultHandler
import com.prirevel.ekey.ServerV3Async
import com.prirevel.ekey.User
import com.gallanor.danalockde.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback

class LockSettingsDanapadPairingActivity {

    class DeleteDanapadContinuation(private val activity: LockSettingsDanapadPairingActivity,
                                    private val dlDevice: DLDevice?,
                                    private val serialNumberOfLock: Dmi_SerialNumber,
                                    private val serial: String):
        BluetoothLeEkeyService.BLEConnectContinuation {
        override fun callback(status: BluetoothLeEkeyService.BleStatus) {
            if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                // On any status other than `Connected`, the service is still told to disconnect so
                // that a half-open link is torn down.
                activity.mService?.let { it.bleDisconnect() }

                activity.runOnUiThread(object: Runnable{
                    override fun run() {
                        Toast.makeText(activity,"could not connect " + status,Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                if (dlDevice is DanaPadV3) {
                    // Pairing the pad with the lock's serial on `DMI_V3` is the step that has to
                    // succeed before the server delete. The server entry is removed only after
                    // this pairing call reports done.
                    dlDevice.pairWithDmiServerDevice(serialNumberOfLock, DLDevice.DeviceModel.DMI_V3)
                        .done(object : DoneCallback<DmiStatus> {
                            override fun onDone(result: DmiStatus?) {
                                // The BLE link is closed before any UI work. Every branch of this
                                // callback (done, fail and wrong device type) disconnects, so no
                                // path leaves the link open.
                                activity.mService?.let { it.bleDisconnect() }
                                activity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // The serial is uppercased here, and the same form is used
                                        // as the key in `danaPad_Lock_Dict`, so the server delete
                                        // and the local dictionary refer to the pad the same way.
                                        val serial_upper = serial.toUpperCase()
                                        activity.deleteDanapadfromServer(serial_upper)
                                    }
                                })
                            }
                        })
                        .fail(object : FailCallback<DmiException> {
                            override fun onFail(result: DmiException?) {
                                activity.mService?.let { it.bleDisconnect() }
                                activity.runOnUiThread(object: Runnable{
                                    override fun run() {
                                        Toast.makeText(
                                            activity,
                                            "Error unpairing danapad from lock DMI Exception: " + result?.getDmiError(),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })
                            }
                        })
                } else {
                    println("Device is no DanaPadV3")
                    activity.mService?.let { it.bleDisconnect() }
                    activity.runOnUiThread(object: Runnable{
                        override fun run() {
                            Toast.makeText(activity, "Device is no DanaPadV3", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }

    class DeleteDanapadCallback(private val activity: LockSettingsDanapadPairingActivity,
                                private val serial: String): Callback {
        /**
         * A network failure only hides the spinner and closes the screen. No error is shown and
         * the delete is not retried.
         */
        override fun onFailure(call: Call?, e: IOException?) {
            println("onFailure delete danapad. Error "+e)
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    activity.hideloading2()
                    activity.finish()
                }
            })
        }

        override fun onResponse(call: Call?, response: Response?) {

            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // The spinner is hidden before the status code is examined. A 401 retry
                    // therefore runs without a loading indicator.
                    activity.hideloading2()

                    // A 401 fetches a new user access token and then retries the delete with the
                    // same serial. Each further 401 starts another refresh and retry, and nothing
                    // limits how many times this can repeat.
                    if (response?.code() == 401) {
                        //Gen new user access token
                        SDUhelperclass.getnewuseraccesstoken("deleteDanapadfromServer") { success, error ->
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {

                                    if (success) {
                                        // The retry goes through `deleteDanapadfromServer` again,
                                        // so its response comes back to a fresh callback of this
                                        // type.
                                        activity.deleteDanapadfromServer(serial)
                                    } else {
                                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                    } else if (response?.code() == 200) {
                        Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.ok),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(activity, "Error " + response?.code(), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        }
    }

    class GetDanapadInfoNotConnected(private val activity: LockSettingsDanapadPairingActivity,
                                     private val status: BluetoothLeEkeyService.BleStatus): Runnable {
        override fun run() {
            Toast.makeText(activity,"could not connect " + status,Toast.LENGTH_SHORT).show()
        }
    }

    class GetDanapadInfoDone(private val activity: LockSettingsDanapadPairingActivity,
                             private val serial: String): DoneCallback<DevicePairing?> {
        /**
         * The pairing info is read over BLE, and the link is released before the result is
         * recorded and the bridge list is rebuilt.
         */
        override fun onDone(result: DevicePairing?) {
            activity.mService?.let { it.bleDisconnect() }
            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    // The lock serial is stored under the uppercased pad serial so that lookups
                    // stay case-insensitive. The `!!` throws if the pairing query finished with a
                    // null result.
                    LockSettingsDanapadPairingActivity.danaPad_Lock_Dict[serial.toUpperCase()] = result!!.serialId.colonSeparatedString().toUpperCase()
                    activity.createbridgelist()
                }
            })
        }
    }

    /**
     * Cancelling the rename dialog only dismisses it. No request is made and no state changes.
     */
    object ChangeNameCancelListener:DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            //Do nothing
        }
    }

    class ChangeNameOkListener(private val activity: LockSettingsDanapadPairingActivity,
                               private val input: EditText,
                               private val danapadSerial: String): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val inputname = input.text.toString()
            if (inputname != null) {
                //Get user access token
                val prefs = activity.getSharedPreferences(
                    "myprefs", Context.MODE_PRIVATE
                ) // 0 - for private mode

                val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
                // With an empty stored token, no authentication token is saved here, and
                // `editDevice` runs with whatever token `User` already holds.
                if (usertoken.length > 0) {
                    val dana_blue_string =
                        activity.getResources().getString(R.string.dana_blue)

                    // The decryption keys are built from the `dana_blue` string resource by
                    // dropping and reordering parts of it. Changing that resource breaks
                    // decryption of tokens that are already stored.
                    val reversed_dana_blue_string =
                        dana_blue_string.reversed().toString().removeRange(0, 5)

                    // Key = prefix + reversed first five chars + remaining chars
                    val keys = AesCbcWithIntegrity.keys(
                        "LnzPr" +
                                reversed_dana_blue_string.removeRange(5, reversed_dana_blue_string.length).reversed() +
                                reversed_dana_blue_string.removeRange(0, 5)
                    )
                    // The stored preference value is ciphertext. It is decrypted with those keys,
                    // and the plain token is handed to `User` for the following request.
                    val CIpherTextIv = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                    val decryptedusertoken = AesCbcWithIntegrity.decryptString(CIpherTextIv, keys)
                    User.saveAuthenticationToken(activity, decryptedusertoken)
                }

                // The spinner shown here is `showloading`, not `showloading2`.
                // `EditDeviceResultHandler` hides it with the matching `hideloading` on both
                // success and error.
                activity.showloading()

                ServerV3Async.editDevice(
                    activity,
                    danapadSerial,
                    inputname, EditDeviceResultHandler()
                )
            }
        }

        /**
         * This handler is an inner class so that it can reach `activity` from the enclosing
         * listener. `completion` may run off the UI thread, which is why all UI work is posted
         * with `runOnUiThread`.
         */
        inner class EditDeviceResultHandler: ServerResultHandler {
            override fun completion(httpCode: Int, message: String?) {
                if (httpCode == 200) {

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            //Reset user access token
                            User.clearAuthenticationToken(activity)

                            activity.hideloading()

                            Toast.makeText(
                                activity,
                                activity.getResources().getString(R.string.ok),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })

                } else {

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {

                            //Reset user access token
                            User.clearAuthenticationToken(activity)

                            activity.hideloading()

                            Toast.makeText(
                                activity,
                                "Error " + httpCode,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                }
            }
        }
    }

}
