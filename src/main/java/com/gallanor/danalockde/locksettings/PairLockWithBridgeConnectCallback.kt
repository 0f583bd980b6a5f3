package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.Dmi_SerialNumber
import com.welviro.dmi.exceptions.DmiException
import com.welviro.dmi.models.DmiStatus
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.PairableWithClient
import com.prirevel.devices.models.DLDevice
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback

/**
 * wird in der Methode pairlockwithbridge von der Klasse LockSettingsDanapadPairingActivity definiert
 *
 * Wird aufgerufen, sobald der Verbindungsversuch mit dem Gerät abgeschlossen ist. Danach wird überprüft,
 * ob das aktuelle Device PairableWithClient implementiert, sobald man dies bejaht wird
 * das DanaPad als gepairtes Device gesetzt.
 *
 * @param activity Activity der Klasse LockSettingsDanapadPairingActivity auf welcher man sich momentan befindet
 * @param dlDevice dl Device welches man gerade verbunden hat
 * @param serialNumberOfDanapad SerienNummer des DanaPads
 */
class PairLockWithBridgeConnectCallback(

    private val activity: LockSettingsDanapadPairingActivity,
    private val dlDevice: DLDevice,
    private val serialNumberOfDanapad:Dmi_SerialNumber
    ):BluetoothLeEkeyService.BLEConnectContinuation{
    /**
     *  Wenn status nicht erfolgreich ist, wird ein BLE-Disconnect durchgeführt und ein Runnable-Objekt
     *  wird erstellt und einen Toast-Nachricht anzeigen lassen
     *  es wird überprüft, ob dlDevices eine Instanz von PairableWithClient ist
     *  wenn es die PairWithClient-Schnittstelle implementiert, führt es setPairedDevice
     *  mit der Seriennummer des Danapad-Geräts (serialNumberOfDanapad) aus
     *  Wenn dies erfolgreich ausgeführt wurde, führt es einen BLE-Disconnect durch,
     *  Danach wird ein Runnable an UiThread weitergegeben, welches "SUCCESS" anzeigt
     */
    override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
        // status is nullable here; a null status also counts as failure and shows up as "null" in
        // the toast.
        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
            activity.mService?.bleDisconnect()
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(activity, "could not connect " + status, Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            // Only devices that implement PairableWithClient can store the DanaPad serial; any
            // other connected device is disconnected without a change.
            if (dlDevice is PairableWithClient) {
                // This is the last step of the pairing sequence; the serial of the DanaPad is
                // written into the connected device.
                dlDevice.setPairedDevice(serialNumberOfDanapad).done(object : DoneCallback<DmiStatus> {
                    override fun onDone(status: DmiStatus?) {
                        // The link is closed before the success toast, so the device is free again
                        // when the user sees SUCCESS.
                        activity.mService?.bleDisconnect()
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(activity, "SUCCESS", Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                }
                ).fail(object: FailCallback<DmiException> {
                    // A failure leaves the bridge-side pairing from the earlier step in place;
                    // only this write has failed.
                    override fun onFail(result: DmiException?) {
                        activity.mService?.bleDisconnect()
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // result is force-unwrapped on the UI thread; a null exception
                                // would throw there.
                                Toast.makeText(activity, "setPairedDevice DMI Exception: " + result!!.getDmiError(), Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                })
            } else {
                println("Device is no PairableWithClient")
                activity.mService?.bleDisconnect()
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(activity, "Device is no PairableWithClient", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }

}
