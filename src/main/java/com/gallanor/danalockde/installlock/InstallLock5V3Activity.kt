/*
 * Runs a lock-installation step that records the lock's unlocked and locked calibration points
 * over Bluetooth LE and then writes the installation settings to it. All three actions share one
 * sequence. They find the key whose device id matches InstallLock3Activity.serialToInstall and
 * build a DLDevice from it, then refresh it with scan data and a MAC address from
 * InstallLock2Activity's maps. They check the adapter, LocationTrackingService and the shared busy
 * flag, show a modal progress dialog, and connect through SoularCustomClass2.bleService. Each
 * connection runs one device command, disconnects and reports on the UI thread. A local
 * "action_ble_disconnected" broadcast hides the dialog; the receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.gallanor.danalockde.installlock

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.Calibratable
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

/**
 * The screen itself holds only the progress dialog and the service reference; the key list,
 * serial, scan maps, adapter, service and busy flag all come from members of other classes.
 */
class InstallLock5V3Activity : AppCompatActivity() {
    /**
     * Replaced on every showloading call, so hideloading dismisses whichever dialog it points to
     * at that moment.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock5_v3)

        var font = "gerdalock"

        if (font != "gerdalock") {
            val font_regular = Typeface.createFromAsset(applicationContext.assets,"fonts/Maven-Pro-Light-200-Regular.ttf")
            val tap_to_start = findViewById<TextView>(R.id.installlock5_v3_header)
            tap_to_start.typeface = font_regular
        }

        val back = findViewById<ImageButton>(R.id.btn_back_installlock5_v3)
            // Closes this screen without sending anything to the lock.
            back.setOnClickListener {
                finish()
         }

        // Each of the three click handlers below starts its own complete guard, connect, command
        // and disconnect cycle, so the two calibration points and the final save are separate
        // connections.
        val calibrateunlocked = findViewById<TextView>(R.id.installlock5_v3_unlocked)
        calibrateunlocked.setOnClickListener {
            calibrateunlocked()
        }

        val calibratelocked = findViewById<TextView>(R.id.installlock5_v3_locked)
        calibratelocked.setOnClickListener {
            calibratelocked()
        }

        val continuetofinish = findViewById<Button>(R.id.btn_continue_installlock5_v3)
        continuetofinish.setOnClickListener {
            savesettings()
        }


        // Going through LocalBroadcastManager means only in-process broadcasts with this action
        // reach the receiver. The receiver clears the progress dialog when a disconnect is
        // announced, independent of any command callback.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))

    }

    /**
     * Re-read from SoularCustomClass2.bleService just before each connect; the callbacks
     * disconnect through this field, so they use whichever service the latest action stored.
     */
    var mService: BluetoothLeEkeyService? = null


    /**
     * Guards run in a fixed order, and each failure shows a toast and returns. Only after every
     * guard passes does it show the dialog and set the busy flag, so an early return changes no
     * shared state.
     */
    fun calibrateunlocked() {
        if (MainActivity.mKeys.isEmpty()) {
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        var keyToConnect: DLKey? = null
        val serialn = InstallLock3Activity.serialToInstall
        // The comparison is case-insensitive because both sides are upper-cased, so serial "ab12"
        // matches device id "AB12". The loop does not break, so with several matches the last key
        // wins. The !! throws if serialToInstall is null while keys exist.
        for (key in MainActivity.mKeys) {
            if (key.deviceId.toUpperCase() == serialn!!.toUpperCase()) {
                keyToConnect = key
            }
        }
        if (keyToConnect == null) {
            //this key is not available
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        } else if (!keyToConnect.permissions.canLockConfigure()) {
            Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
            return
        }
        var device: DLDevice
        // If building the device throws, the method shows a toast and returns with no dialog.
        try {
            device = DLDevice.getDevice(keyToConnect)
        } catch (e: Exception) {
            Toast.makeText(this, "could not load device", Toast.LENGTH_SHORT).show()
            return
        }

        // Both lookups use upper-cased ids, so entries are found only if stored under upper-case
        // keys. A missing entry yields null, which is passed to touch unchanged.
        var macAddress = InstallLock2Activity.mAllInstallableDevices_MacAddress.get(keyToConnect.deviceId.toUpperCase())
        val bleScanData = InstallLock2Activity.mAllInstallableDevices_DLBleScanData.get(device.getDeviceId()?.toUpperCase())
        device.touch(bleScanData, -70, macAddress)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        // The safe call makes the comparison with false hold only when an adapter exists and
        // reports itself disabled.
        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }
        //  check if service is busy by background unlocking alive event
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bleService == null) {
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        // The flag lives in SoularCustomClass2, so it is shared with other code using the same
        // service. Checking it and then setting it here claims the service before the connect
        // starts.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
        }
        mService = SoularCustomClass2.bleService

        if (device != null) {
            // The connect takes the device MAC, the key type and the fixed argument 2. Toasts and
            // dialog calls inside the callbacks are posted with runOnUiThread to keep them on the
            // main thread. On any status other than Connected, it disconnects and toasts the
            // status.
            mService?.bleConnect(device.macAddress, keyToConnect.getType(), 2, BluetoothLeEkeyService.BLEConnectContinuation { status ->
                if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                    //disconnect to clear services
                    mService?.bleDisconnect()
                    //show a toast
                    runOnUiThread {
                        Toast.makeText(this@InstallLock5V3Activity, "could not connect $status", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // The command is sent only when the device implements Calibratable, which the
                    // cast that follows requires.
                    if (device is Calibratable) {
                        (device as Calibratable).setCalibrationPointUnlocked(object : DanaDevice.SettingsContinuation() {
                            override fun run(status: DanaDevice.Status?, readSettings: Map<LockSetting, Int>?) {
                                // Disconnecting comes first, so the link is released on success
                                // and failure alike; readSettings is not used.
                                mService?.bleDisconnect()

                                // Any status other than OKAY, including null, counts as failure
                                // and is shown in the toast.
                                if (status != DanaDevice.Status.OKAY) {
                                    runOnUiThread {
                                        hideloading()
                                        Toast.makeText(applicationContext, "failed to set calibration point, " + status, Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    runOnUiThread {
                                        hideloading()
                                        Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }


                        })
                    }
                }

            })
        }
    }




    /**
     * Same guards, connection and reporting as calibrateunlocked; only the command differs,
     * setCalibrationPointLocked instead of setCalibrationPointUnlocked.
     */
    fun calibratelocked() {
        if (MainActivity.mKeys.isEmpty()) {
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        var keyToConnect: DLKey? = null
        val serialn = InstallLock3Activity.serialToInstall
        for (key in MainActivity.mKeys) {
            // Case-insensitive match, and the last matching key wins, as in calibrateunlocked.
            if (key.deviceId.toUpperCase() == serialn!!.toUpperCase()) {
                keyToConnect = key
            }
        }
        if (keyToConnect == null) {
            //this key is not available
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        } else if (!keyToConnect.permissions.canLockConfigure()) {
            Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
            return
        }
        var device: DLDevice
        try {
            device = DLDevice.getDevice(keyToConnect)
        } catch (e: Exception) {
            Toast.makeText(this, "could not load device", Toast.LENGTH_SHORT).show()
            return
        }

        var macAddress = InstallLock2Activity.mAllInstallableDevices_MacAddress.get(keyToConnect.deviceId.toUpperCase())
        val bleScanData = InstallLock2Activity.mAllInstallableDevices_DLBleScanData.get(device.getDeviceId()?.toUpperCase())
        device.touch(bleScanData, -70, macAddress)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }
        //  check if service is busy by background unlocking alive event
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.bleService == null) {
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        // Claims the shared busy flag before connecting, exactly as the unlocked calibration does.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
        }
        mService = SoularCustomClass2.bleService

        if (device != null) {
            mService?.bleConnect(device.macAddress, keyToConnect.getType(), 2, BluetoothLeEkeyService.BLEConnectContinuation { status ->
                if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                    //disconnect to clear services
                    mService?.bleDisconnect()
                    //show a toast
                    runOnUiThread {
                        Toast.makeText(this@InstallLock5V3Activity, "could not connect $status", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (device is Calibratable) {
                        (device as Calibratable).setCalibrationPointLocked(object : DanaDevice.SettingsContinuation() {
                            override fun run(status: DanaDevice.Status?, readSettings: Map<LockSetting, Int>?) {
                                // Releases the connection before the result is examined.
                                mService?.bleDisconnect()

                                if (status != DanaDevice.Status.OKAY) {
                                    runOnUiThread {
                                        hideloading()
                                        Toast.makeText(applicationContext, "failed to set calibration point, " + status, Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    runOnUiThread {
                                        hideloading()
                                        Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }


                        })
                    }
                }

            })
        }
    }





    /**
     * Same guards and connection as the calibration methods, then writes
     * InstallLock3Activity.msettingsinstallation to the lock. On failure the screen stays open
     * with a toast, so continue can be pressed again. On success it finishes the screen.
     */
    fun savesettings() {
        if (MainActivity.mKeys.isEmpty()) {
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        var keyToConnect: DLKey? = null
        val serialn = InstallLock3Activity.serialToInstall
        for (key in MainActivity.mKeys) {
            if (key.deviceId.toUpperCase() == serialn!!.toUpperCase()) {
                keyToConnect = key
            }
        }
        if (keyToConnect == null) {
            //this key is not available
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        } else if (!keyToConnect.permissions.canLockConfigure()) {
            Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
            return
        }
        var device: DLDevice
        try {
            device = DLDevice.getDevice(keyToConnect)
        } catch (e: Exception) {
            Toast.makeText(this, "could not load device", Toast.LENGTH_SHORT).show()
            return
        }

        var macAddress = InstallLock2Activity.mAllInstallableDevices_MacAddress.get(keyToConnect.deviceId.toUpperCase())
        val bleScanData = InstallLock2Activity.mAllInstallableDevices_DLBleScanData.get(device.getDeviceId()?.toUpperCase())
        device.touch(bleScanData, -70, macAddress)

        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }
        //  check if service is busy by background unlocking alive event
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {
            Toast.makeText(this, "Can\u00b4 load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.bleService == null) {
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
        }
        mService = SoularCustomClass2.bleService

        if (device != null) {
            mService?.bleConnect(device.macAddress, keyToConnect.getType(), 2, BluetoothLeEkeyService.BLEConnectContinuation { status ->
                if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                    //disconnect to clear services
                    mService?.bleDisconnect()
                    //show a toast
                    runOnUiThread {
                        Toast.makeText(this@InstallLock5V3Activity, "could not connect $status", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (device is ConfigurableDevice) {
                        (device as ConfigurableDevice).saveLockSettings(InstallLock3Activity.msettingsinstallation, object : DanaDevice.SettingsContinuation() {
                            override fun run(status: DanaDevice.Status?, readSettings: Map<LockSetting, Int>?) {
                                mService?.bleDisconnect()

                                // Any status other than OKAY, including null, leaves the screen
                                // open and reports the status.
                                if (status != DanaDevice.Status.OKAY) {
                                    runOnUiThread {
                                        hideloading()
                                        Toast.makeText(applicationContext, "failed to save settings, " + status, Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    runOnUiThread {
                                        hideloading()
                                        // The shared finishInstallActivities flag is set before
                                        // finish, so it is already true by the time this screen
                                        // goes away.
                                        MainActivity.finishInstallActivities = true
                                        finish()
                                    }
                                }
                            }


                        })
                    }
                }

            })
        }
    }




    /**
     * The dialog cannot be cancelled, so the back key does not dismiss it while a command is
     * running. The transparent window background leaves only the content of R.layout.dialog
     * visible.
     */
    fun showloading() {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    fun hideloading() {
        progressDialog?.dismiss()
    }

    //IsMyServiceRunning
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        // Compares fully qualified class names against every running service; the MAX_VALUE limit
        // means no entry is cut off. On newer Android versions getRunningServices lists only the
        // calling app's own services, which still includes LocationTrackingService.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    /**
     * Only hides the dialog; the busy flag and mService are left as they are.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideloading()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so broadcasts no longer reach this activity once
        // it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }
}
