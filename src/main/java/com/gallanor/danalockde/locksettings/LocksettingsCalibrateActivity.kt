/*
 * Sends calibration commands to the currently selected lock over Bluetooth LE: set the unlocked
 * point, set the locked point, or run auto calibration. Each button calls a method that looks up
 * the selected key and its device in static maps held by MainActivity. It then refreshes the
 * device with scan data and checks the Bluetooth adapter, the tracking service and a shared busy
 * flag before connecting through the shared BLE service. Once connected, the matching Calibratable
 * command runs, and its continuation disconnects and reports the result on the UI thread. A
 * blocking progress dialog stays up from the connect attempt until a continuation or a local
 * disconnect broadcast dismisses it.
 */
package com.gallanor.danalockde.locksettings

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
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.Calibratable
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

class LocksettingsCalibrateActivity : AppCompatActivity() {

    /**
     * Holds the shared BLE service taken from SoularCustomClass2 just before connecting; the
     * connection callbacks read it again to disconnect, so it is assigned before bleConnect is
     * called.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * The dialog from the latest showloading call; each call replaces this reference, so
     * hideloading only dismisses the most recently created dialog.
     */
    private var progressDialog: Dialog? = null
    /**
     * Dismisses the progress dialog whenever a local "action_ble_disconnected" broadcast arrives,
     * whichever calibration step was running when the link dropped.
     */
    private val disconnectReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideloading()
        }
    }

    /**
     * Wires the back button to finish and the three calibration views to their methods, then
     * registers the disconnect receiver, which onDestroy unregisters.
     */
    override fun onCreate(savedInstanceState : Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingscalibrate)

        // Flavor check resolved at build time
        if("gerdalock" != "gerdalock"){
            val mavenRegularTf = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")

            val tvAppTitle = findViewById(R.id.locksettings_calibrate_header) as TextView
            tvAppTitle.setTypeface(mavenRegularTf)
        }

        findViewById<ImageButton>(R.id.btn_back_locksettings_calibrate).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.locksettings_calibrate_unlocked).setOnClickListener {
            calibrateunlocked()
        }

        findViewById<TextView>(R.id.locksettings_calibrate_locked).setOnClickListener {
            calibratelocked()
        }

        findViewById<TextView>(R.id.btn_autocalibrate).setOnClickListener {
            autocalibration()
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach it; it stays registered while the activity is in the background, until
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops the receiver from calling hideloading on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
        hideloading()
    }

    /**
     * Each guard below returns early with a toast naming the failed check, and nothing reaches the
     * lock until all of them pass. The order is key, then device, then adapter, then tracking
     * service, then busy flag, so the busy flag is only set after every other precondition holds.
     */
    fun calibrateunlocked(){

        if(MainActivity.rVkeys.isEmpty()){
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        // rVkeys_selected indexes rVkeys; the selected id is forced non-null with !! inside the
        // loop, so a null entry throws as soon as mKeys has any key.
        val rVKeyId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var keyData:DLKey? = null
        // Ids are compared upper-cased on both sides, and the loop does not stop at a match, so
        // with duplicates the last matching key wins. Example: mKeys ids "ab12" then "AB12"
        // against selected "Ab12" yield the second key.
        for(key in MainActivity.mKeys){
            if(key.deviceId.toUpperCase() == rVKeyId!!.toUpperCase()){
                keyData = key
            }
        }

        if(keyData == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // The device maps are keyed by upper-case device id, so the key's id is upper-cased before
        // the lookup.
        val device = MainActivity.mAllDevices[keyData.deviceId.toUpperCase()]
        if (device == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        else{
            // Refreshes the device with its entries from MainActivity's scan-data and MAC maps
            // plus the fixed value -70; either map lookup yields null for an id that has no entry.
            device.touch(MainActivity.mAllDevices_DLBleScanData[device.deviceId?.toUpperCase()],-70,
                    MainActivity.mAllDevices_MacAddress[keyData.deviceId.toUpperCase()])
        }

        // A null adapter returns here, so the following block only has to catch a disabled
        // adapter.
        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter != null){
            if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false){
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Calibration is refused while LocationTrackingService is running, which the toast
        // presents to the user as AutoUnlock in progress.
        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // The busy flag is shared app-wide through SoularCustomClass2; it is set to true right
        // before connecting, so a second tap finds it set and cannot start a parallel connection.
        if(SoularCustomClass2.bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // The dialog is not cancelable, so from here the user waits until hideloading runs from a
        // continuation or from the disconnect receiver.
        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if(mService == null){
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(device.macAddress, keyData.type, 2, object: BluetoothLeEkeyService.BLEConnectContinuation{
            // Toasts and dialog changes in this callback go through runOnUiThread, so they run on
            // the main thread whichever thread delivers the status.
            override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
                // Any status other than Connected, including null, disconnects and returns before
                // a command is sent.
                if(status != BluetoothLeEkeyService.BleStatus.Connected){
                    mService?.bleDisconnect()
                    runOnUiThread { Toast.makeText(this@LocksettingsCalibrateActivity, "could not connect "+status, Toast.LENGTH_SHORT).show() }
                    return
                }
                // The command is sent only for a Calibratable device; any other device is
                // disconnected and the dialog hidden.
                if(device is Calibratable) {
                    val calDevice = device as Calibratable
                    calDevice.setCalibrationPointUnlocked(object: DanaDevice.SettingsContinuation() {
                        override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
                            // The link is dropped before the status is checked, so it is closed
                            // after success and failure alike.
                            mService?.bleDisconnect()
                            if (status != DanaDevice.Status.OKAY) {
                                // hideloading runs inside the posted block, so the dialog closes
                                // on the main thread together with the toast.
                                runOnUiThread { hideloading(); Toast.makeText(applicationContext, "failed to set calibration point, "+status, Toast.LENGTH_SHORT).show() }
                            } else {
                                runOnUiThread { hideloading(); Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show() }
                            }
                        }
                    })
                } else {
                    mService?.bleDisconnect()
                    runOnUiThread { hideloading() }
                }
            }
        })
    }

    /**
     * Runs the same guards and connection steps as calibrateunlocked; only the command differs,
     * setCalibrationPointLocked.
     */
    fun calibratelocked(){

        if(MainActivity.rVkeys.isEmpty()){
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val rVKeyId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var keyData:DLKey? = null
        for(key in MainActivity.mKeys){
            // As in calibrateunlocked, matching is case-insensitive and the last matching key
            // wins.
            if(key.deviceId.toUpperCase() == rVKeyId!!.toUpperCase()){
                keyData = key
            }
        }

        if(keyData == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val device = MainActivity.mAllDevices[keyData.deviceId.toUpperCase()]
        if (device == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        else{
            device.touch(MainActivity.mAllDevices_DLBleScanData[device.deviceId?.toUpperCase()],-70,
                    MainActivity.mAllDevices_MacAddress[keyData.deviceId.toUpperCase()])
        }

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter != null){
            if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false){
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        // Set only after every guard above has passed, so a rejected tap leaves the shared flag
        // untouched.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if(mService == null){
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(device.macAddress, keyData.type, 2, object: BluetoothLeEkeyService.BLEConnectContinuation{
            override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
                if(status != BluetoothLeEkeyService.BleStatus.Connected){
                    mService?.bleDisconnect()
                    runOnUiThread { Toast.makeText(this@LocksettingsCalibrateActivity, "could not connect "+status, Toast.LENGTH_SHORT).show() }
                    return
                }
                if(device is Calibratable) {
                    val calDevice = device as Calibratable
                    // Same continuation pattern: disconnect first, then hide the dialog and toast
                    // the outcome on the UI thread.
                    calDevice.setCalibrationPointLocked(object: DanaDevice.SettingsContinuation() {
                        override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
                            mService?.bleDisconnect()
                            if (status != DanaDevice.Status.OKAY) {
                                runOnUiThread { hideloading(); Toast.makeText(applicationContext, "failed to set calibration point, "+status, Toast.LENGTH_SHORT).show() }
                            } else {
                                runOnUiThread { hideloading(); Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show() }
                            }
                        }
                    })
                } else {
                    mService?.bleDisconnect()
                    runOnUiThread { hideloading() }
                }
            }
        })

    }

    /**
     * Same sequence again, with autoCalibrate as the command and its own failure text.
     */
    fun autocalibration(){

        if(MainActivity.rVkeys.isEmpty()){
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val rVKeyId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
        var keyData:DLKey? = null
        for(key in MainActivity.mKeys){
            if(key.deviceId.toUpperCase() == rVKeyId!!.toUpperCase()){
                keyData = key
            }
        }

        if(keyData == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val device = MainActivity.mAllDevices[keyData.deviceId.toUpperCase()]
        if (device == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }
        else{
            device.touch(MainActivity.mAllDevices_DLBleScanData[device.deviceId?.toUpperCase()],-70,
                    MainActivity.mAllDevices_MacAddress[keyData.deviceId.toUpperCase()])
        }

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter != null){
            if(SoularCustomClass2.mBluetoothAdapter?.isEnabled == false){
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if(mService == null){
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(device.macAddress, keyData.type, 2, object: BluetoothLeEkeyService.BLEConnectContinuation{
            override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
                if(status != BluetoothLeEkeyService.BleStatus.Connected){
                    mService?.bleDisconnect()
                    runOnUiThread { Toast.makeText(this@LocksettingsCalibrateActivity, "could not connect "+status, Toast.LENGTH_SHORT).show() }
                    return
                }
                if(device is Calibratable) {
                    val calDevice = device as Calibratable
                    // The continuation also receives a settings map, which is not read; only the
                    // status decides which toast is shown.
                    calDevice.autoCalibrate(object: DanaDevice.SettingsContinuation() {
                        override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
                            mService?.bleDisconnect()
                            if (status != DanaDevice.Status.OKAY) {
                                runOnUiThread { hideloading(); Toast.makeText(applicationContext, "failed to autoCalibrate, "+status, Toast.LENGTH_SHORT).show() }
                            } else {
                                runOnUiThread { hideloading(); Toast.makeText(applicationContext, getString(R.string.ok), Toast.LENGTH_SHORT).show() }
                            }
                        }
                    })
                } else {
                    mService?.bleDisconnect()
                    runOnUiThread { hideloading() }
                }
            }
        })

    }

    /**
     * Builds a new Dialog on every call from R.layout.dialog, with a transparent window background
     * so only the layout's content shows.
     */
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading(){
        // The ?. call makes this a no-op when showloading has never run, for example when a
        // disconnect broadcast arrives before any calibration started.
        progressDialog?.dismiss()
    }

    // To check if a service is running in the background
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Passing Integer.MAX_VALUE keeps the list from being cut short by its size limit;
        // matching compares fully qualified class names.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) { // Loop through the running services
            if (serviceClass.name == service.service.className) { // If the service is running then return true
                return true
            }
        }
        // Also returned when the list of running services is empty.
        return false
    }
}
