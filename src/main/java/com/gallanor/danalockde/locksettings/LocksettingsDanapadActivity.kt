/*
 * Screen that lists the PIN codes of a keypad paired to the selected lock, and adds, deletes and
 * configures them over Bluetooth. Every lock action takes the same path: find the selected key in
 * MainActivity's shared collections, find its device, run a fixed chain of guards, then show a
 * blocking progress dialog, mark the shared BLE service busy and pass a connect callback to
 * bleConnect. On creation, getDanapadKeys decrypts the stored user token and requests login tokens
 * from the server, with separate done and fail callbacks handling the result. Delete requests
 * arrive as local broadcasts carrying a list position. Disconnect broadcasts close the dialog
 * while the screen is visible.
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
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.pelratro.webservices.danaserver.api.DevicesV1Api
import com.welviro.dmi.models.PinCode
import com.welviro.dmi.models.PinCodes
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

/**
 * Holds the loaded PIN codes in mPinCodes and mPinCodesArray, which createPINlist renders. The
 * visibility flag controls whether disconnectReceiver reacts.
 */
class LocksettingsDanapadActivity : AppCompatActivity() {

    companion object {
        /**
         * These live in the companion, so every instance shares them. onCreate empties both, so a
         * new screen starts without entries left from an earlier one.
         */
        var danapadkeysarray = ArrayList<DLV3Key>()
        val mDanaPadsV3 = HashMap<String, DLDevice>()
    }

    /**
     * Reassigned from SoularCustomClass2.bleService just before each connect, so it always points
     * at whatever shared service instance is current at that moment.
     */
    var mService: BluetoothLeEkeyService? = null
    var mPinCodes: PinCodes? = null
    var mPinCodesArray = ArrayList<PinCode>()
    /**
     * True between onStart and onStop. disconnectReceiver ignores broadcasts while it is false.
     */
    var activity_is_visible = false
    /**
     * Holds only the most recent dialog created by showloading, and hideloading dismisses that
     * one.
     */
    private var progressDialog : Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsdanapad)


        // Custom header font for every flavor except gerdalock
        if (BuildConfig.FLAVOR != "gerdalock") {
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.danapad_header).typeface = typeface
        }

        // Cleared before any fetch starts, so results from the getDanapadKeys request below land
        // in empty collections.
        danapadkeysarray.clear()
        mDanaPadsV3.clear()

        findViewById<ImageButton>(R.id.btn_back_danapad).setOnClickListener {
            this.finish()
        }

        findViewById<TextView>(R.id.btn_danapad_pairedpad).setOnClickListener {

            val i = Intent(this, LockSettingsDanapadPairingActivity::class.java)
            startActivity(i)
        }

        // The number-only input still goes through addnewPINcode's length check before any
        // connection is opened.
        findViewById<ImageButton>(R.id.btn_danapad_newpin).setOnClickListener {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.enterpincode)
                val input = EditText(this)
                input.setEms(10)
                input.setHint(R.string.enterpin4to8)
                input.inputType = InputType.TYPE_CLASS_NUMBER
                builder.setView(input)
                builder.setPositiveButton(R.string.save) { _, _ ->
                    addnewPINcode(input.text.toString())
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                builder.show()

        }

        // Both switches use click listeners rather than checked-change listeners, so only user
        // taps push settings to the lock. Each tap starts its own connection attempt and is
        // subject to the busy guard.
        findViewById<Switch>(R.id.switch_danapad_active).setOnClickListener {
            // UPDATE PIN CODE SETTINGS
            updatePinCodeSettings()
        }

        findViewById<Switch>(R.id.switch_danapad_lockwithoutcode).setOnClickListener {
            // UPDATE PIN CODE SETTINGS
            updatePinCodeSettings()
        }

        // Registered here and unregistered in onDestroy, so both receivers stay active for the
        // whole activity lifetime, not only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                DANAPAD_DELETEPIN, IntentFilter("DANAPAD_DELETEPIN")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
                disconnectReceiver, IntentFilter("action_ble_disconnected")
        )

        // The server request starts as soon as the screen is created. No user action is needed.
        getDanapadKeys()
    }


    override fun onStart() {
        super.onStart()
        activity_is_visible = true
    }

    override fun onStop() {
        super.onStop()
        activity_is_visible = false
    }

    /**
     * Reads no switch state itself. It resolves the selected lock and device and hands them to
     * PinCodeSettingsCallback, together with this activity, once the connection is
     * set up.
     */
    fun updatePinCodeSettings(){
        // get current key
        var key: DLKey? = null
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        } else {
            // rVkeys_selected indexes the shared list of device ids. The comparison ignores case,
            // so a selected id of "ab12" matches a key whose deviceId is "AB12". The loop has no
            // break, so if several keys match, the last one wins.
            val selectedDeviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            for (i in MainActivity.mKeys) {
                if (i.deviceId.toUpperCase() == selectedDeviceId.toUpperCase()) {
                    key = i
                }
            }
            if (key == null) {
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // get current device
        val dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        } else {
            // The MAC address and scan-data maps use the same uppercased id as mAllDevices. A
            // missing entry gives null, which is passed to touch unchanged.
            val address =MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
            dlDevice.touch(
                    MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                    -70, address
            )
        }

        // CHECK PERMISSIONS AND START UPDATE
        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if ((SoularCustomClass2.mBluetoothAdapter != null) && (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        } else if (isMyServiceRunning(LocationTrackingService::class.java,this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy == true){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            // Reached only when every guard passed, in this order: no adapter, adapter off,
            // LocationTrackingService running, busy flag. The busy flag is set before bleConnect
            // so that a second tap on any action stops at the busy check instead of opening a
            // parallel connection.
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true

            mService = SoularCustomClass2.bleService
            if (mService == null) {
                hideloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = false
                Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
                return
            }
            // key.type and the literal 2 are passed as they are. The callback object carries the
            // activity and device, so the work that follows the connection happens there.
            mService?.bleConnect(
                    dlDevice.macAddress, key.type, 2,
                    PinCodeSettingsCallback(this, dlDevice)
            )
        }
    }


    /**
     * Does its work only when a user token is stored. With an empty token it just prints, and no
     * dialog is shown.
     */
    fun getDanapadKeys() {

        val mPreferences = getSharedPreferences(
                "myprefs",
                Context.MODE_PRIVATE
        )

        // A missing preference comes back as the empty-string default and takes the else branch.
        val usertoken = mPreferences.getString("com.gallanor.danalockde.usertoken", "")
        if (usertoken.isNotEmpty()) {
            val keytemp: String = resources.getString(R.string.dana_blue)
            // Derive the token key from the obfuscated resource string
            val keyReversed = keytemp.reversed().removeRange(0, 5)
            val keyEnd = keyReversed.removeRange(0, 5)
            val keyStart = keyReversed.removeRange(5, keyReversed.length)
            val keys = AesCbcWithIntegrity.keys("LnzPr${keyStart.reversed()}$keyEnd")

            // The preference holds the cipher text, IV and MAC in AesCbcWithIntegrity's string
            // form. decryptString checks the MAC and decrypts with the keys derived just above.
            val usertokenCipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
            val accessToken = AesCbcWithIntegrity.decryptString(usertokenCipherTextIvMac, keys);
            // The access token and server base path are set on the API client before the request
            // is made.
            DevicesV1Api().apiClient.accessToken = accessToken
            DevicesV1Api().apiClient.basePath = danaserver
            // The dialog is shown before the async call, so it covers the whole request. The done
            // and fail callbacks both receive this activity.
            showloading()
            DevicesV1Api()
                    .getLoginTokensAsync()
                    .done(GetDanapadKeysDoneCallback(this))
                    .fail(GetDanapadKeysFailCallback(this))
        } else {
            println("usertoken isEmpty $usertoken")
        }
    }


    // Load PIN codes from the lock
    fun loadPINcodes(){
        // get current key
        var key: DLKey? = null
        // Same lookup and guard chain as updatePinCodeSettings. Only the callback differs:
        // PinCodesConnectContinuation.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        } else {
            val selectedDeviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            for (i in MainActivity.mKeys) {
                if (i.deviceId.toUpperCase() == selectedDeviceId.toUpperCase()) {
                    key = i
                }
            }
            if (key == null) {
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // get current device
        val dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        } else {
            val address =MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
            dlDevice.touch(
                    MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                    -70, address
            )
        }

        // CHECK PERMISSIONS AND START CONNECT
        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if ((SoularCustomClass2.mBluetoothAdapter != null) && (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        } else if (isMyServiceRunning(LocationTrackingService::class.java,this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy == true){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true

            mService = SoularCustomClass2.bleService
            if (mService == null) {
                hideloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = false
                Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
                return
            }
            mService?.bleConnect(
                    dlDevice.macAddress, key.type, 2,
                    PinCodesConnectContinuation(this, dlDevice)
            )
        }
    }

    /**
     * Length is checked before any lookup, and only length is checked here. "123" (3) shows
     * pinmin4, "12345678901" (11) shows pinmax10, and "1234" or "1234567890" continue.
     */
    fun addnewPINcode(pinCode: String) {
        if (pinCode.length > 10) {
            Toast.makeText(this, R.string.pinmax10, Toast.LENGTH_SHORT).show()
            return
        } else if (pinCode.length < 4) {
            Toast.makeText(this, R.string.pinmin4, Toast.LENGTH_SHORT).show()
            return
        } else {
            // get current key
            var key: DLKey? = null
            if (MainActivity.rVkeys.isEmpty()) {
                Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
                return
            } else {
                val selectedDeviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
                for (i in MainActivity.mKeys) {
                    if (i.deviceId.toUpperCase() == selectedDeviceId.toUpperCase()) {
                        key = i
                    }
                }
                if (key == null) {
                    Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // get current device
            val dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
            if (dlDevice == null) {
                Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
                return
            } else {
                val address =MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
                dlDevice.touch(
                        MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                        -70, address
                )
            }

            // CHECK PERMISSIONS AND START CONNECT
            if (SoularCustomClass2.mBluetoothAdapter == null) {
                Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
                return
            } else if ((SoularCustomClass2.mBluetoothAdapter != null) && (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            } else if (isMyServiceRunning(LocationTrackingService::class.java,this)) {
                Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
                return
            } else if (SoularCustomClass2.bluetoothLeEkeyService_busy == true){
                Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
                return
            } else {
                showloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = true

                mService = SoularCustomClass2.bleService
                if (mService == null) {
                    hideloading()
                    SoularCustomClass2.bluetoothLeEkeyService_busy = false
                    Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
                    return
                }
                // The entered PIN string goes to AddPinCodeConnectContinuation along with the device.
                mService?.bleConnect(
                        dlDevice.macAddress, key.type, 2,
                        AddPinCodeConnectContinuation(this, pinCode, dlDevice)
                )
            }
        }
    }

    /**
     * Expects an Int extra named "value". If it is missing, getIntExtra returns 0 and position 0
     * is deleted. text is null only when the intent itself is null.
     */
    val DANAPAD_DELETEPIN = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val text = intent?.getIntExtra("value", 0)
            when (intent?.action) {
                "DANAPAD_DELETEPIN" -> {
                    if (text != null) {
                        deletePINcode(text)
                    }
                }
            }
        }
    }

    /**
     * position is passed unchanged to DeletePinCodeConnectContinuation, which also receives the activity
     * and device. The lookup and guards match the other lock actions.
     */
    fun deletePINcode(position : Int){
        // get current key
        var key: DLKey? = null
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        } else {
            val selectedDeviceId = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            for (i in MainActivity.mKeys) {
                if (i.deviceId.toUpperCase() == selectedDeviceId.toUpperCase()) {
                    key = i
                }
            }
            if (key == null) {
                Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // get current device
        val dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        } else {
            val address =MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
            dlDevice.touch(
                    MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()],
                    -70, address
            )
        }

        // CHECK PERMISSIONS AND START CONNECT
        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if ((SoularCustomClass2.mBluetoothAdapter != null) && (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        } else if (isMyServiceRunning(LocationTrackingService::class.java,this)) {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy == true){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        } else {
            showloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = true

            mService = SoularCustomClass2.bleService
            if (mService == null) {
                hideloading()
                SoularCustomClass2.bluetoothLeEkeyService_busy = false
                Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
                return
            }
            mService?.bleConnect(
                    dlDevice.macAddress, key.type, 2,
                    DeletePinCodeConnectContinuation(this, position, dlDevice)
            )
        }

    }

    /**
     * Listens for "action_ble_disconnected". Outside onStart to onStop it does nothing, and any
     * dialog that is showing stays as it is.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity_is_visible) {
                hideloading()
                // A missing extra defaults to 0, so the broadcast is then treated like status 0
                // and shows no toast.
                val disconnectStatus = intent.getIntExtra("extra_disconnected_status", 0)
                if (disconnectStatus != 0) {
                    // statuses 0 and 19 are not reported to the user
                    if (disconnectStatus != 19) {
                        Toast.makeText(context, "Disconnect $disconnectStatus", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Builds a new adapter over mPinCodesArray on each call and sets a vertical linear layout. It
     * must run after the array is filled for the list to show current codes.
     */
    fun createPINlist(){
        val adapter = LocksettingsDanapadPINSAdapter(mPinCodesArray)

        findViewById<RecyclerView>(R.id.DanapadPINSRecyclerView).adapter = adapter
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.DanapadPINSRecyclerView).layoutManager = layoutManager
    }

    /**
     * Unregisters both receivers that onCreate registered, keeping the two calls paired over the
     * activity lifetime.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_DELETEPIN)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
        hideloading()
    }

    /**
     * Passes Integer.MAX_VALUE as the limit so no running service is cut off, then compares fully
     * qualified class names and returns true on the first match. On Android 8 and later,
     * getRunningServices reports only the app's own services, which still covers
     * LocationTrackingService.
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

    fun showloading() {
        // Each call creates a new non-cancelable Dialog with a transparent window background, so
        // the back key cannot close it. Dismissal comes through hideloading.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // Does nothing when showloading has not run yet, because progressDialog is still null.
        progressDialog?.dismiss()
    }
}
