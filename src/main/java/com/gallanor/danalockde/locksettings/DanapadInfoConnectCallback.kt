package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.exceptions.DmiException
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3
import org.jdeferred.FailCallback

/**
 * Wird aufgerufen, sobald der Verbindungsversuch mit dem Gerät abgeschlossen ist. Danach wird überprüft,
 * ob das aktuelle Device ein DanapadV3 ist, sobald man dies bejaht wird das gepairte Device abgefragt.
 *
 * @param activity Activity der Klasse LockSettingsDanapadPairingActivity auf welcher man sich momentan befindet
 * @param dlDevice dl Device welches man gerade verbunden hat
 * @param serial Seriennummer
 */
class DanapadInfoConnectCallback(
    val activity: LockSettingsDanapadPairingActivity,
    private val dlDevice: DLDevice,
    val serial: String) : BluetoothLeEkeyService.BLEConnectContinuation {
    /**
     * @param status enthält die informationen des aktuellen bluetooth Status
     */
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        // Every status other than Connected counts as failure, so the link is dropped before
        // anything is shown and no half-open connection stays behind.
        if (status!=BluetoothLeEkeyService.BleStatus.Connected){
            /**
             * Wenn die Verbindung nicht zustande gekommen ist, wird die Bluetooth Verbindung getrennt.
             * Danach wird ein Runnable Objekt erstellt und an UiThread weitergegeben.
             */
            activity.mService?.bleDisconnect()
            // The callback can arrive off the main thread, so the UI work is handed to
            // runOnUiThread; the runnable gets the activity and the failed status.
            activity.runOnUiThread(LockSettingsDanapadPairingActivity.GetDanapadInfoNotConnected(activity, status))
        } else {
            /**
             * Wenn die Verbindung zustande gekommen ist, dann wird
             * geschaut ob es DanapadV3 ist
             */
            if (dlDevice is DanaPadV3) {
                /**
                 * wenn dies der Fall ist, dann wird das gepairte Device abgefragt.
                 */
                dlDevice.pairedDevice.done(LockSettingsDanapadPairingActivity.GetDanapadInfoDone(activity, serial)
                ).fail(object: FailCallback<DmiException> {
                    // The link is dropped here as well, so every outcome (failure, wrong device
                    // type, pairing error) ends with bleDisconnect.
                    override fun onFail(result: DmiException?) {
                        // result is force-unwrapped, so a null exception throws here before the
                        // disconnect below runs.
                        println("pairWithDmiServerDevice DMI Exception: " + result!!.getDmiError())
                        activity.mService?.bleDisconnect()
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // The second force-unwrap runs later on the UI thread; it cannot
                                // fail once the one above has passed.
                                Toast.makeText(activity, "pairWithDmiServerDevice DMI Exception: " + result!!.getDmiError(), Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                })
            } else {
                // A connected device that is not a DanaPadV3 gets no query; it is disconnected and
                // the user sees a toast.
                println("Device is no DanaPadV3")
                activity.mService?.bleDisconnect()
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(activity, "Device is no DanaPadV3", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }
}
