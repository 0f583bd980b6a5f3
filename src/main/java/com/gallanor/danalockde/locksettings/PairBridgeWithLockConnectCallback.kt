package com.gallanor.danalockde.locksettings

import android.os.Handler
import android.widget.Toast
import com.welviro.dmi.Dmi_SerialNumber
import com.welviro.dmi.exceptions.DmiException
import com.welviro.dmi.models.DmiStatus
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback

/**
 * Wird in der Methode pairbridgewithlock von der Klasse LockSettingsDanapadPairingActivity definiert,
 * Wird aufgerufen, sobald der Verbindungsversuch mit dem Gerät abgeschlossen ist. Danach wird überprüft,
 * ob das aktuelle Device ein DanapadV3 ist, sobald man dies bejaht wird die Datenbrücke mit dem Schloss gepaired.
 *
 * @param activity Activity der Klasse LockSettingsDanapadPairingActivity auf welcher man sich momentan befindet
 * @param dlDevice dl Device welches man gerade verbunden hat
 * @param serial Seriennummer, die danach an pairlockwithbridge weitergegeben wird
 * @param serialNumberOfLock Seriennummer des Schlosses
 */
class PairBridgeWithLockConnectCallback(
    private val activity: LockSettingsDanapadPairingActivity,
    private val dlDevice: DLDevice,
    private val serialNumberOfLock: Dmi_SerialNumber,
    private val serial: String) : BluetoothLeEkeyService.BLEConnectContinuation {

    /**
     * @param status enthält die informationen des aktuellen bluetooth Status
     */
    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
        // Every status other than Connected counts as failure; the status is put in the toast text
        // as it is.
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            /**
             * Wenn keine Verbindung besteht, wird die Bluetooth Verbindung getrennt.
             * Danach wird ein Runnable Objekt erstellt und an UiThread weitergegeben, welches einen Toast anzeigen lässt.
             */
            activity.mService?.bleDisconnect()
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(activity, "could not connect " + status, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            /**
             * wenn eine Verbindung zustande gekommen ist
             * dann wird überprüft ob es eine DanaPadV3 ist
             */
            if (dlDevice is DanaPadV3) {

                /**
                 * done wird danach ausgeführt, wenn das Device gepaired wurde
                 */
                dlDevice.pairWithDmiServerDevice(serialNumberOfLock, DLDevice.DeviceModel.DMI_V3)
                    .done(object : DoneCallback<DmiStatus> {
                    // This parameter hides the BLE status of callback; only the DmiStatus is in
                    // scope here, and it is not read.
                    override fun onDone(status: DmiStatus?) {
                        // The bridge link is closed before the lock step starts, because
                        // pairlockwithbridge opens its own connection to another device.
                        activity.mService?.bleDisconnect()

                        /**
                         * Runnable wird erstellt und an Ui Thread weitergegeben, welches ein Loading Symbol anzeigt.
                         * Wenn 2000 Millisekunden vergangen sind, wird das Loading Symbol beendet bzw. verschwindet
                         * und die Methode pairlockwithbridge in LockSettingsDanapadPairingActivity wird aufgerufen
                         */
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // The loading indicator covers the 2000 ms wait between closing
                                // the bridge link and starting the lock step.
                                activity.showloading2()
                                // Handler() with no argument binds to the looper of the calling
                                // thread; this is safe only because the enclosing runnable runs on
                                // the UI thread.
                                Handler().postDelayed(object : Runnable{
                                    override fun run() {
                                        // The delayed runnable already runs on the UI thread;
                                        // runOnUiThread then runs the block at once.
                                        activity.runOnUiThread(object: Runnable {
                                            override fun run() {
                                                activity.hideloading2()
                                                // serial is the string passed to the constructor,
                                                // not serialNumberOfLock; it goes on as the argument
                                                // for the second pairing step.
                                                activity.pairlockwithbridge(serial)
                                            }
                                        })
                                    }
                                }, 2000)
                            }
                        })

                    }
                }).fail(object : FailCallback<DmiException> {
                    // On failure the chain stops here: there is no loading indicator and no lock
                    // step, only a disconnect and a toast.
                    override fun onFail(result: DmiException?) {
                        activity.mService?.bleDisconnect()
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // result is force-unwrapped inside the UI runnable, so a null
                                // exception would throw on the UI thread.
                                Toast.makeText(activity, "pairWithDmiServerDevice DMI Exception: " + result!!.getDmiError(), Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                })
            } else {
                // A device that is not a DanaPadV3 is never paired; the link is dropped so the
                // connection is not left open.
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
