/*
 * Runs when a Bluetooth LE connect attempt ends and, on success, reads a lock's PIN codes and PIN
 * settings into the Danapad settings activity. The chain runs in strict order: get the paired
 * device, wait 100 ms, read the PIN codes, fill the activity's list and build its view, wait 100
 * ms, then read the settings and set two switches. Each read is a jdeferred promise whose
 * callbacks go back to the UI thread before touching views or toasts. Every branch that ends the
 * chain calls bleDisconnect on the activity's service, if one is set.
 */
package com.gallanor.danalockde.locksettings

import android.os.Handler
import android.widget.Switch
import android.widget.Toast
import com.welviro.dmi.exceptions.DmiException
import com.welviro.dmi.models.DevicePairing
import com.welviro.dmi.models.PinCodeSettings
import com.welviro.dmi.models.PinCodes
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.PairableWithClient
import com.prirevel.devices.interfaces.PinCodeAccessSupported
import com.prirevel.devices.models.DLDevice
import com.gallanor.danalockde.R
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback

/**
 * Holds the activity whose fields and views it fills, and the device it queries. The connect
 * service calls callback once with the outcome of the connect request.
 */
class PinCodesConnectContinuation(private val activity: LocksettingsDanapadActivity, private val dlDevice: DLDevice) : BluetoothLeEkeyService.BLEConnectContinuation {
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        // Any status other than Connected goes to the final else branch. That branch disconnects
        // and shows the status in a toast.
        if (status == BluetoothLeEkeyService.BleStatus.Connected) {
            // Connected Callback

            if (dlDevice is PairableWithClient) {
                // Only devices that implement PairableWithClient are queried. Others end in the
                // else branch below with a disconnect and a toast, and no read is attempted.
                val pairableWithClient: PairableWithClient = dlDevice as PairableWithClient
                // pairedDevice is a promise. The PIN read is set up only in its done callback, so
                // it never starts before the pairing query succeeds.
                val devicePairingPo = pairableWithClient.pairedDevice
                devicePairingPo.done(object : DoneCallback<DevicePairing> {
                    override fun onDone(result: DevicePairing) {
                        // The pairing result is only logged. Its serial, product type and role do
                        // not affect what happens next.
                        println("DEBUG: paired device: ${result.serialId.colonSeparatedString()} ${result.product_type} ${result.role}")

                        // PIN support is checked only after pairing succeeds. A pairable lock
                        // without PIN support therefore still reaches the pairing query, then ends
                        // in the else branch with a disconnect.
                        if (dlDevice is PinCodeAccessSupported) {
                            val pinCodeAccessSupported: PinCodeAccessSupported = dlDevice as PinCodeAccessSupported

                            // Handler() binds to the Looper of the thread that creates it.
                            // Creating it inside runOnUiThread therefore posts the delayed PIN
                            // read on the main thread, and the read starts 100 ms after it is
                            // posted.
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Handler().postDelayed(object : Runnable {
                                        override fun run() {
                                            // If this read fails, the fail callback below runs
                                            // instead. The settings are then never read, so both
                                            // switches keep their current state.
                                            pinCodeAccessSupported.getPinCodes().done(object: DoneCallback<PinCodes> {
                                                override fun onDone(result: PinCodes?) {
                                                    // The link stays up for the settings read below,
                                                    // which disconnects when it ends.
                                                    // The result is stored even when it is null. In that
                                                    // case mPinCodesArray gets nothing added, and
                                                    // createPINlist still runs.
                                                    activity.mPinCodes = result

                                                    // Entries with an empty pinCodeString are skipped.
                                                    // For example, codes "1234", "" and "5678" add two
                                                    // entries to mPinCodesArray.
                                                    result?.pinCodes?.forEach { pinCodeEntry ->
                                                        if (pinCodeEntry.pinCodeString != "") {
                                                            activity.mPinCodesArray.add(pinCodeEntry)
                                                        }
                                                    }

                                                    // createPINlist is posted only after the loop above
                                                    // has finished, so the list it builds sees every
                                                    // entry added here.
                                                    activity.runOnUiThread(object : Runnable {
                                                        override fun run() {
                                                            activity.createPINlist()

                                                            // The settings read is scheduled only from here,
                                                            // after the PIN codes read has succeeded and the
                                                            // list is built. The two requests therefore never
                                                            // overlap.
                                                            Handler().postDelayed(object : Runnable {
                                                                override fun run() {
                                                                    pinCodeAccessSupported.getPinCodeSettings().done(object: DoneCallback<PinCodeSettings> {
                                                                        override fun onDone(result: PinCodeSettings?) {
                                                                            // The link is closed as soon as the settings arrive,
                                                                            // before the switches are updated, because no
                                                                            // further request follows in this chain.
                                                                            activity.mService?.bleDisconnect()

                                                                            activity.runOnUiThread(object : Runnable {
                                                                                override fun run() {
                                                                                    // A null result, a null settings map or a missing
                                                                                    // key all give null here, and the switch code below
                                                                                    // treats null as off.
                                                                                    val easyLockStatus: Int? = result?.pinCodeSettings?.get(PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_EASY_LOCK)
                                                                                    val lockStatus: Int? = result?.pinCodeSettings?.get(PinCodeSettings.PinCodeSetting.PIN_CODE_SETTING_STATUS)

                                                                                    // The switch is checked only when the value is
                                                                                    // exactly 1. For example, 1 checks it, while 0, 2 or
                                                                                    // null uncheck it.
                                                                                    if (easyLockStatus == null || easyLockStatus != 1) {
                                                                                        val switch = activity.findViewById<Switch>(R.id.switch_danapad_lockwithoutcode)
                                                                                        switch.setChecked(false)
                                                                                    } else {
                                                                                        val switch = activity.findViewById<Switch>(R.id.switch_danapad_lockwithoutcode)
                                                                                        switch.setChecked(true)
                                                                                    }

                                                                                    // The same rule drives the active switch from the
                                                                                    // status setting: only the value 1 turns it on.
                                                                                    if (lockStatus == null || lockStatus != 1) {
                                                                                        val switch = activity.findViewById<Switch>(R.id.switch_danapad_active)
                                                                                        switch.setChecked(false)
                                                                                    } else {
                                                                                        val switch = activity.findViewById<Switch>(R.id.switch_danapad_active)
                                                                                        switch.setChecked(true)
                                                                                    }
                                                                                }
                                                                            })
                                                                        }
                                                                    }).fail(object: FailCallback<DmiException> {
                                                                        // A failed settings read still closes the link and
                                                                        // reports dmiError in a toast. The PIN list built
                                                                        // earlier stays on screen and the switches are left
                                                                        // as they were.
                                                                        override fun onFail(exception: DmiException) {
                                                                            activity.mService?.bleDisconnect()
                                                                            println("DEBUG: pinCode DMI Exception: ${exception.dmiError}")
                                                                            activity.runOnUiThread(object: Runnable {
                                                                                override fun run() {
                                                                                    Toast.makeText(activity, "get pin code settings DMI Exception: ${exception.dmiError}", Toast.LENGTH_SHORT).show()
                                                                                }
                                                                            })
                                                                        }
                                                                    })
                                                                }
                                                            }, 100)
                                                        }
                                                    })
                                                }
                                            }).fail(object : FailCallback<DmiException> {

                                                // When the PIN codes read fails, mPinCodes and
                                                // mPinCodesArray are not touched by this chain,
                                                // createPINlist is not called, and the link is
                                                // closed here.
                                                override fun onFail(exception: DmiException) {
                                                    activity.mService?.bleDisconnect()
                                                    println("DEBUG: pinCode DMI Exception: ${exception.dmiError}")
                                                    activity.runOnUiThread(object: Runnable {
                                                        override fun run() {
                                                            Toast.makeText(activity, "get pin codes DMI Exception: ${exception.dmiError}", Toast.LENGTH_SHORT).show()
                                                        }
                                                    })
                                                }
                                            })
                                        }
                                    }, 100)

                                }
                            })

                        } else {
                            println("Lock seems like it is not PinCodeAccessSupported")
                            activity.mService?.bleDisconnect()
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(activity, "Lock seems like it is not PinCodeAccessSupported", Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    }
                }).fail((object : FailCallback<DmiException> {
                    // The exception parameter is nullable here, unlike the other fail callbacks.
                    // dmiError is read with a safe call, so the log and the toast print null when
                    // no exception is passed.
                    override fun onFail(exception: DmiException?) {
                        // failure
                        activity.mService?.bleDisconnect()
                        println("DEBUG: get paired devices DMI Exception: ${exception?.dmiError}")
                        activity.runOnUiThread(object: Runnable {
                            override fun run() {
                                Toast.makeText(activity, "get paired devices DMI Exception: ${exception?.dmiError}", Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                }))
            } else {
                // Devices that are not pairable get no reads at all, only a disconnect and a
                // toast.
                println("Lock seems like it is not PairableWithClient")
                activity.mService?.bleDisconnect()
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(activity, "Lock seems like it is not PairableWithClient", Toast.LENGTH_SHORT).show()
                    }
                })
            }

        } else {
            // Connection failure callback
            activity.mService?.bleDisconnect()
            // The toast prints the status that came back instead of Connected. The disconnect
            // above it runs even though no link was made.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(activity, "could not connect ${status}", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
