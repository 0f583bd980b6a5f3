/*
 * Runs a two-stage firmware upgrade of the selected lock from one screen. On the first press,
 * btn_start1 connects through the shared BLE service, asks the lock to enter DFU mode, and then
 * scans until a device advertising the name "DfuDanaDevice" appears. That match sets
 * dfudevicediscovered and turns the same button into a continue button. The second press downloads
 * the firmware zip from LocksettingsActivity.latestFWURL into a temp file and hands it to the DFU
 * library. The library's progress listener fills the progress bar and, on completion, runs a
 * 30-second countdown that sets LocksettingsActivity.firmwarejustupgraded. Keys, devices and scan
 * data come from MainActivity companion maps looked up by upper-cased device id, and the adapter,
 * service and busy flag are shared through SoularCustomClass2's companion.
 */
package com.gallanor.danalockde.locksettings

import android.app.ActivityManager
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMIDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.PelratroV3
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_DLBleScanData
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_FirmwareVersion
import com.gallanor.danalockde.MainActivity.Companion.mAllDevices_MacAddress
import com.gallanor.danalockde.MainActivity.Companion.mKeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys
import com.gallanor.danalockde.MainActivity.Companion.rVkeys_selected
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2.Companion.bleService
import com.gallanor.danalockde.SoularCustomClass2.Companion.bluetoothLeEkeyService_busy
import com.gallanor.danalockde.SoularCustomClass2.Companion.mBluetoothAdapter
import com.gallanor.danalockde.latestV3FW

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_locksettingsfirmwareupgrade.*

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Keeps only per-screen state; keys and devices are read from the shared companion objects when a
 * button is pressed, so putlockinDFUmode picks up any changes made there after onCreate.
 */
class LocksettingsFirmwareupgrade : AppCompatActivity() {

    //for scanning
    var mLEScanner: BluetoothLeScanner? = null
    /**
     * Rebuilt on every startBLEscanner call.
     */
    var settings: ScanSettings? = null
    /**
     * Left as an empty list, so the scan reports every advertiser and the name check in
     * mScanCallback does the selection.
     */
    var filters: MutableList<ScanFilter>? = null
    /**
     * Set when startScan is issued and cleared when stopScan is issued; only the two scanner
     * methods write it.
     */
    var iscurrentlyscanning: Boolean = false
    /**
     * Decides what btn_start1 does: false runs putlockinDFUmode and true runs startupgrade. Only
     * the scan callback sets it to true, and onCreate resets it.
     */
    var dfudevicediscovered: Boolean = false

    //bluetooth
    var mService: BluetoothLeEkeyService? = null
    /**
     * The DFU-mode advertiser found by the scan; startupgrade takes its address and name and
     * returns without doing anything while it is null.
     */
    var mbtDevice: BluetoothDevice? = null

    //variables for logic
    var activity_is_visible = false

    /**
     * Holds only the dialog most recently created by showloading, and hideloading dismisses that
     * one.
     */
    private var progressDialog: Dialog? = null

    /**
     * Temp zip written by startupgrade; it is deleted on download failure and again on DFU abort,
     * completion or error.
     */
    private var firmwareFile: File? = null
    /**
     * Kept so onDestroy can cancel the countdown if the screen closes before the countdown ends.
     */
    private var bootTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsfirmwareupgrade)

        //set Header Font
        if("gerdalock" != "gerdalock") {
            val typeface: Typeface = Typeface.createFromAsset(
                    applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            locksettings_firmware_header.typeface = typeface
        }

        //[CONTENT] set content Text to fill status
        val selectedDeviceId:String = rVkeys.get(rVkeys_selected)
        // If the map has no entry for the upper-cased id, firmversion is null and the text below
        // shows "null" in its place.
        var firmversion = mAllDevices_FirmwareVersion.get(selectedDeviceId.toUpperCase())
        locksettings_firmware_text.text = this.getString(R.string.DFUdescription0) + " " + firmversion + " \n\n" +
                this.getString(R.string.DFUdescription1) + " " + latestV3FW + this.getString(R.string.DFUdescription2)
        // Reset so the first press of btn_start1 always begins with the DFU-mode step.
        dfudevicediscovered = false


        // The start button is enabled and the completion image hidden every time the screen is
        // created.
        btn_start1.alpha = 1F
        btn_start1.isEnabled = true
        img_firmwarecompleted.alpha= 0F

        //[CONTENT] Click listener
        btn_back_locksettings_firmware.setOnClickListener {
            finish()
        }
        // Before discovery, a press hides btn_start2, greys this button out and runs the DFU-mode
        // step; the scan callback later re-enables this button with the continue label, and the
        // next press starts the upgrade.
        btn_start1.setOnClickListener {
            if(!dfudevicediscovered) {
                btn_start2.alpha = 0F
                btn_start2.isEnabled = false
                btn_start1.alpha = 0.5F
                btn_start1.isEnabled = false
                putlockinDFUmode()
            } else {
                startupgrade()
            }
        }
        // Starts the scan directly, skipping the connect-and-enable step, and then hides itself.
        btn_start2.setOnClickListener {
            startBLEscanner()
            btn_start2.alpha = 0F
            btn_start2.isEnabled = false
        }



        //set receiver to listen to a disconnect event
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))

    }

    /**
     * Unregisters the receiver from onCreate, cancels a running countdown so its TimerTask stops
     * posting to a finished screen, and dismisses any open loading dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
        bootTimer?.cancel()
        hideloading()
    }

    /**
     * Any "action_ble_disconnected" broadcast closes the loading dialog, which cannot be cancelled
     * by the user, so a dropped connection does not leave the spinner on screen.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideloading()
        }
    }



    override fun onResume() {
        super.onResume()
        // The DFU progress listener is attached only between onResume and onPause, so events that
        // arrive while the screen is paused do not update the views.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    override fun onPause() {
        super.onPause()
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Scanning stops on every pause and onResume does not restart it.
        stopBLEscanner()
    }

    //region BLESCANNER

    private val mScanCallback = object : ScanCallback() {
        // Ignores results while the adapter is switched off. On the first result advertising
        // "DfuDanaDevice", it stops the scan, stores the device for startupgrade and re-enables
        // btn_start1 as a continue button.
        override fun onScanResult(callbackType: Int, result: ScanResult) {

            if (mBluetoothAdapter != null && mBluetoothAdapter?.isEnabled == false) {
                return
            }
            val device: BluetoothDevice = result.device

            if (result?.scanRecord != null) {
                // device.name is null for unnamed advertisers; Kotlin's == treats that as a plain
                // mismatch.
                if (device.name == "DfuDanaDevice") {
                    stopBLEscanner()
                    mbtDevice = device
                    dfudevicediscovered = true

                    btn_start1.alpha = 1F
                    btn_start1.isEnabled = true
                    btn_start1.text = this@LocksettingsFirmwareupgrade.getString(R.string.continuestring)

                    txt_status.text = this@LocksettingsFirmwareupgrade.getString(R.string.danalockfound)
                }
            }
        }
    }

    /**
     * If Bluetooth is off, it only launches the system enable request and returns without
     * scanning, so the scan must be triggered again afterwards. Below Lollipop it does nothing.
     */
    fun startBLEscanner(){
        if(mBluetoothAdapter != null) {
            if (mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivity(enableBtIntent)
            } else {
                //scan things
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = mBluetoothAdapter?.getBluetoothLeScanner()
                    // Low-latency mode gives the fastest discovery at the cost of higher power use
                    // while the scan runs.
                    settings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                    filters = ArrayList<ScanFilter>()

                    mLEScanner?.startScan(filters, settings, mScanCallback)
                    iscurrentlyscanning = true
                }
            }
        }
    }

    /**
     * Called from onPause whether or not a scan is running. When the adapter is off, it returns
     * early and leaves iscurrentlyscanning unchanged.
     */
    fun stopBLEscanner(){
        if(mBluetoothAdapter != null) {
            if (mBluetoothAdapter?.isEnabled == false) {
                return
            } else {
                //stop scanning
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = mBluetoothAdapter?.getBluetoothLeScanner()
                    mLEScanner?.stopScan(mScanCallback)
                    iscurrentlyscanning = false
                }
            }
        }


    }

    /**
     * Each failed precondition shows a toast and returns before any connection is made. The
     * loading dialog and the busy flag are set only after every check passes; on an OKAY reply
     * from the lock, the scan for the DFU advertiser starts.
     */
    fun putlockinDFUmode(){

        //[LOGIC]
        if(rVkeys.isEmpty()){
            Toast.makeText(this,"rVKey.isEmpty",Toast.LENGTH_SHORT).show()
            return
        }

        val selectedDeviceId:String = rVkeys.get(rVkeys_selected)

        //find key
        var key : DLKey? = null
        // Ids are compared case-insensitively and the loop has no break, so if several keys share
        // the id, the last one in mKeys is used.
        for (k in mKeys){
            if(k.getDeviceId().toUpperCase() == selectedDeviceId.toUpperCase())
                key = k
        }
        if(key == null) {
            Toast.makeText(this,"Key == null",Toast.LENGTH_SHORT).show()
            return
        }

        //find dldevice and mac address
        val dldevice:DLDevice? =  mAllDevices.get(key.deviceId.toUpperCase())
        if(dldevice == null){
            Toast.makeText(this,"dlDevice == null",Toast.LENGTH_SHORT).show()
            return
        }
        var macAddress:String? =  mAllDevices_MacAddress.get(key.deviceId.toUpperCase())

        //link mac address and scan data
        var scandata:DLBleScanData? = mAllDevices_DLBleScanData.get(dldevice.getDeviceId()?.toUpperCase())
        var rssi:Int = -70
        dldevice.touch(scandata,rssi, macAddress)

        if(mBluetoothAdapter == null){
            Toast.makeText(this,"mBluetoothAdapter == null",Toast.LENGTH_SHORT).show()
            return
        }
        if(mBluetoothAdapter != null) {
            if (mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this,"mBluetoothAdapter?.isEnabled == false",Toast.LENGTH_SHORT).show()
                return
            }
        }

        //Check if the background location service is running. If so, do not try to connect to lock
        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // The busy flag is shared app-wide through the companion object and blocks a second
        // connection attempt from this screen.
        if(bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }


        showloading()
        // Set before bleConnect; only the null-service branch at the end of this method clears it
        // again.
        bluetoothLeEkeyService_busy = true
        mService = bleService

        if (mService!= null){

            //connect to lock
            mService?.bleConnect(dldevice.macAddress, key.type, 2, object : BluetoothLeEkeyService.BLEConnectContinuation {
                override fun callback(status: BluetoothLeEkeyService.BleStatus) {
                    // On any status other than Connected, the callback disconnects and toasts the
                    // status; this branch does not call hideloading itself.
                    if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                        mService?.bleDisconnect()


                        // All view and toast work inside these callbacks is posted through
                        // runOnUiThread rather than done directly.
                        runOnUiThread {
                            Toast.makeText(this@LocksettingsFirmwareupgrade, "could not connect "+status, Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        // DMIDevice locks are asked to enter DFU mode, PelratroV3 through
                        // enableDfuModeII and other DMIDevices through enableDfuMode. Any other
                        // device type is just disconnected and the spinner closed, with no DFU
                        // request.
                        if(dldevice is DMIDevice)
                        {
                            if(dldevice is PelratroV3)
                            {
                                println("DEBUG: enableDfuModeII")
                                dldevice.enableDfuModeII(object: DanaDevice.SettingsContinuation(){
                                    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
                                        // The lock connection is dropped before the status is
                                        // checked; on OKAY the scan starts so the DFU-mode
                                        // advertiser can be found.
                                        mService?.bleDisconnect()

                                        if (status == DanaDevice.Status.OKAY) {
                                            runOnUiThread(){
                                                hideloading()
                                                startBLEscanner()
                                            }

                                        } else {
                                            runOnUiThread {
                                                hideloading()
                                                Toast.makeText(this@LocksettingsFirmwareupgrade.applicationContext, "failed to put lock in DFU mode, "+status, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })
                            }
                            else
                            {
                                dldevice.enableDfuMode(object: DanaDevice.SettingsContinuation(){
                                    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
                                        mService?.bleDisconnect()

                                        if (status == DanaDevice.Status.OKAY) {
                                            runOnUiThread(){
                                                hideloading()
                                                startBLEscanner()
                                            }

                                        } else {
                                            runOnUiThread {
                                                hideloading()
                                                Toast.makeText(this@LocksettingsFirmwareupgrade.applicationContext, "failed to put lock in DFU mode, "+status, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })
                            }

                        }
                        else
                        {
                            mService?.bleDisconnect()
                            runOnUiThread {
                                hideloading()
                            }
                        }
                    }
                }
            })
        } else {
            // No service instance: undo the spinner and the busy flag set just above.
            hideloading()
            bluetoothLeEkeyService_busy = false
        }

    }

    /**
     * Needs mbtDevice from the scan. DfuService is started only inside the download's success
     * branch, so the transfer never begins with a failed download.
     */
    fun startupgrade(){
        //start the upgrade
        val btdevice: BluetoothDevice? = mbtDevice
        if(btdevice == null){
            return
        }

        // Targets the scanned advertiser's address and name; setKeepBond(false) tells the library
        // not to keep bond information.
        val starter: DfuServiceInitiator = DfuServiceInitiator(btdevice.address)
                .setDeviceName(btdevice.name)
                .setKeepBond(false)
        // Android 8.0 and later need a notification channel before the DFU service can post its
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // An empty URL means there is nothing to download, so only a toast is shown.
        if(LocksettingsActivity.latestFWURL != "") {
            showloading()
            txt_status.text = this@LocksettingsFirmwareupgrade.getString(R.string.downloadingfirmware)

            // createTempFile inserts a generated part between prefix and suffix, so repeated runs
            // get distinct files. firmwareFile keeps a reference so the listener can delete it.
            val file = File.createTempFile("pelratro_firmware", ".zip")
            firmwareFile = file
            Fuel.download(LocksettingsActivity.latestFWURL)
                    .destination { response, url -> file }
                    .response { request, response, result ->
                        when (result) {
                            is Result.Failure -> {
                                // Deletes the file and closes the spinner; mbtDevice stays set and
                                // btn_start1 stays enabled, so another press retries the download.
                                file.delete()
                                hideloading()
                                Toast.makeText(this@LocksettingsFirmwareupgrade, "Could not download firmware..", Toast.LENGTH_SHORT).show()
                            }
                            is Result.Success -> {
                                hideloading()
                                txt_status.text = this@LocksettingsFirmwareupgrade.getString(R.string.uploadingfirmware)
                                // The button is greyed during the transfer so the DFU service is
                                // not started a second time.
                                btn_start1.alpha = 0.5F
                                btn_start1.isEnabled = false

                                // The zip is passed by path with a null Uri, so the library reads
                                // the temp file directly.
                                starter.setZip(null, file.absolutePath);
                                starter.start(this, DfuService::class.java)
                            }
                        }
                    }
        }else {
            Toast.makeText(this,"No Firmware URL found..",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Most overrides only call super. The ones that do work delete the temp file on abort,
     * completion or error, and update the progress views, status text and countdown.
     */
    private val mDfuProgressListener = object : DfuProgressListenerAdapter(){
        override fun onDeviceConnected(deviceAddress: String?) {
            super.onDeviceConnected(deviceAddress)
        }

        override fun onDeviceConnecting(deviceAddress: String?) {
        }

        override fun onDeviceDisconnected(deviceAddress: String?) {
            super.onDeviceDisconnected(deviceAddress)
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            super.onDeviceDisconnecting(deviceAddress)
        }

        override fun onDfuAborted(deviceAddress: String?) {
            super.onDfuAborted(deviceAddress)
            firmwareFile?.delete()
        }

        // Deletes the zip, hides the start button, shows the reboot step text, then starts the
        // countdown on the main thread.
        override fun onDfuCompleted(deviceAddress: String?) {
            super.onDfuCompleted(deviceAddress)
            firmwareFile?.delete()

            //update View
            btn_start1.alpha = 0F
            btn_start1.isEnabled = false
            txt_status.text = this@LocksettingsFirmwareupgrade.getString(R.string.DFUstep3)

            runOnUiThread(){
                startbootcountdown()
            }
        }

        override fun onDfuProcessStarted(deviceAddress: String?) {
            super.onDfuProcessStarted(deviceAddress)
        }

        override fun onDfuProcessStarting(deviceAddress: String?) {

        }

        override fun onEnablingDfuMode(deviceAddress: String?) {
            super.onEnablingDfuMode(deviceAddress)
        }

        // Removes the zip and shows the numeric error code with its message; btn_start1 stays
        // disabled from the upload step, so the screen offers no retry.
        override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
            super.onError(deviceAddress, error, errorType, message)
            firmwareFile?.delete()
            txt_status.text = "Error "+error+" "+message

        }

        override fun onFirmwareValidating(deviceAddress: String?) {
            super.onFirmwareValidating(deviceAddress)
        }

        override fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)
            // The percent value is written to the bar and to the label unchanged; for example, 42
            // shows as "42%".
            progressBar.progress = percent
            txt_progress.text = percent.toString()+"%"
        }
    }

    /**
     * Runs first after 1000 ms and then every 1000 ms. Ticks 1 to 30 show 30 down to 1. The 31st
     * tick, about 31 s after completion, sets firmwarejustupgraded, shows the completed text and
     * image, and cancels the timer.
     */
    fun startbootcountdown(){
        val timer = Timer()
        bootTimer = timer
        // Read and decremented only inside runOnUiThread, so every change to it happens on the
        // main thread even though the timer thread schedules it.
        var tiktok:Int = 30 //30sec countdoown
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread(){
                    if(tiktok == 0){
                        LocksettingsActivity.firmwarejustupgraded = true
                        txt_status.text = this@LocksettingsFirmwareupgrade.getString(R.string.DFUcompleted)
                        txt_progress.text = ""

                        img_firmwarecompleted.alpha = 1F
                        timer.cancel()
                    }else {
                        txt_progress.text = tiktok.toString()
                        tiktok = tiktok - 1
                    }
                }
            }
        }, 1000, 1000)
    }





    //endregion

    //region loading
    fun showloading() {
        //show progress spinner
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Not cancelable, so the back key cannot close it; only hideloading, reached directly or
        // through disconnectReceiver, dismisses it.
        progressDialog?.setCancelable(false)
        // The window background is made transparent so only the dialog layout is visible.
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // Does nothing if showloading has never created a dialog.
        progressDialog?.dismiss()
    }




    /**
     * Walks the services that ActivityManager reports as running and returns true on the first one
     * whose fully qualified class name matches serviceClass.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    //END region
}
