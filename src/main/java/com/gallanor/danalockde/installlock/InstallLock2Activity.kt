/*
 * Scans for nearby Bluetooth LE locks, lists them by signal strength, and lets the user identify
 * or enroll one. The scan callback parses each advertisement and records every newly seen lock in
 * the companion maps, all keyed by the upper-cased serial, then rebuilds the list. For V3 locks it
 * also runs a server lookup, at most once every three seconds, that fills in each lock's enroll
 * state and device type. Local broadcasts carrying a serial route into identifylock,
 * goinstallLock3 and enrolllock. Identify and enroll run the same guard sequence, set a global
 * busy flag, pause scanning, connect through the shared BLE service, and send their command three
 * seconds after the connection succeeds.
 */
package com.gallanor.danalockde.installlock

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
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
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.prirevel.blescans.MWMBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.ekey.User
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.firebaseserver
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.WidgetService
import com.gallanor.danalockde.inapppurchase.InAppPurchaseActivity
import com.gallanor.danalockde.lockusers.InstallLock2Adapter

import java.io.IOException
import java.io.Serializable
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_installlock2.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Scanning runs only between onStart and onStop, and also stops whenever a lock connection is in
 * progress.
 */
class InstallLock2Activity : AppCompatActivity() {
    /**
     * Copied from SoularCustomClass2.bleService just before each connect so that the connect
     * callbacks can reach the service; while it is null, every ?. call on it does
     * nothing.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * True between onStart and onStop; disconnectReceiver only hides the loading dialog and
     * restarts scanning while this is true.
     */
    var activity_is_visible : Boolean = false

    //BLE Scanner
    var mLEScanner: BluetoothLeScanner? = null
    /**
     * Rebuilt on every startBLEscanner call with low-latency mode, so results arrive as quickly as
     * the platform allows.
     */
    var settings: ScanSettings? = null
    /**
     * Left empty on purpose: an empty filter list makes the scanner report every advertisement,
     * and parsing decides which ones are locks.
     */
    var filters: MutableList<ScanFilter>? = null
    /**
     * Set to true by startBLEscanner and to false by stopBLEscanner, and only on API 21 and above.
     */
    var iscurrentlyscanning: Boolean = false
    /**
     * Holds only the most recent dialog created by showloading; hideloading dismisses that
     * instance.
     */
    private var progressDialog: Dialog?  = null

    /**
     * Serials in display order, strongest signal first; identifylock and enrolllock refuse to run
     * while this list is empty.
     */
    val rVLocks = ArrayList<String>()

    /**
     * The maps are static, so they outlive any single activity instance and are cleared in
     * onCreate; a key in mAllInstallableDevices always has matching keytype, RSSI, MacAddress and
     * DLBleScanData entries, because the scan callback writes them together.
     */
    companion object {
        val mAllInstallableDevices = HashMap<String, DLDevice>()
        val mAllInstallableDevices_keytype = HashMap<String, DLKey.DLKeyType>()
        // Written only for MWM advertisements, like mAllInstallableDevices_inclusionReady below.
        val mAllInstallableDevices_designID = HashMap<String, Int>()
        val mAllInstallableDevices_inclusionReady = HashMap<String, Boolean>()
        // Holds the RSSI from the first sighting only, because each key is inserted once;
        // createInstallLockList sorts by this value.
        val mAllInstallableDevices_RSSI = HashMap<String, Int>()
        val mAllInstallableDevices_MacAddress = HashMap<String, String>()
        // Set to false when a DMI lock is first seen, then overwritten with the server's answer by
        // getV3DeviceInfo_addit.
        val mAllInstallableDevices_isEnrolled = HashMap<String, Boolean>()
        val mAllInstallableDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        // Filled only from the discoveries response and not cleared in onCreate.
        val mAllInstallableDevices_V3deviceType = HashMap<String, String>()
    }

    /**
     * Acts only when the action matches and a non-null "value" extra is present, which is taken as
     * the lock's serial.
     */
    val INSTALLLOCK_IDENTIFY = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            val value = intent?.getStringExtra("value")
            if (intent?.action == "INSTALLLOCK_IDENTIFY" && value != null) {
                identifylock(value)
            }
        }
    }

    /**
     * Routes the serial to goinstallLock3, which for non-V2 locks first checks registration with
     * the server.
     */
    val INSTALLLOCK_ENROLL = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            val value = intent?.getStringExtra("value")
            if (intent?.action == "INSTALLLOCK_ENROLL" && value != null) {
                goinstallLock3(value)
            }
        }
    }

    /**
     * Needs both the "serial" and the "lockname" extras; if either is missing the broadcast is
     * ignored.
     */
    val INSTALLLOCK_ENROLL2 = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            val serial = intent?.getStringExtra("serial")
            val lockname =  intent?.getStringExtra("lockname")

            if (intent?.action == "INSTALLLOCK_ENROLL2" && serial != null && lockname != null) {
                enrolllock(serial,lockname)
            }
        }
    }

    /**
     * Follows the system Bluetooth state: it stops scanning on STATE_OFF and restarts on STATE_ON
     * only while the screen is visible, while the transitional states are only logged.
     */
    private val mBroadcastReceiver1 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()

            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                when (state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothTurnedOff()
                    BluetoothAdapter.STATE_TURNING_OFF -> println("onReceive: STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_ON -> {
                        if (activity_is_visible) {
                            bluetoothTurnedOn()
                        }
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> println("onReceive: STATE_TURNING_ON")
                }
            }
        }
    }

    // On a BLE disconnect, hide the loading dialog and resume scanning while visible
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity_is_visible) {
                hideloading()
                connectToLockProgressDone()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock2)

        // Every flavor except gerdalock draws the header in the bundled Maven Pro font.
        if (BuildConfig.FLAVOR != "gerdalock") {
            val customfont = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/Maven-Pro-Light-200-Regular.ttf")
            installlock2_header.setTypeface(customfont)
        }

        // The maps are static, so they are cleared here to keep locks found by an earlier instance
        // out of this list.
        rVLocks.clear()
        mAllInstallableDevices.clear()
        mAllInstallableDevices_keytype.clear()
        mAllInstallableDevices_designID.clear()
        mAllInstallableDevices_inclusionReady.clear()
        mAllInstallableDevices_RSSI.clear()
        mAllInstallableDevices_MacAddress.clear()
        mAllInstallableDevices_isEnrolled.clear()


        btn_back_installlock2.setOnClickListener {
            finish()
        }



        // The Bluetooth state receiver is registered only when an adapter exists; the local
        // receivers below are always registered.
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            val BTIntent = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            this.registerReceiver(mBroadcastReceiver1, BTIntent)
        }

        // LocalBroadcastManager delivers only within this app's process, so these actions can come
        // only from inside the app.
        LocalBroadcastManager.getInstance(this).registerReceiver(INSTALLLOCK_IDENTIFY,
            IntentFilter("INSTALLLOCK_IDENTIFY")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(INSTALLLOCK_ENROLL,
            IntentFilter("INSTALLLOCK_ENROLL")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(INSTALLLOCK_ENROLL2,
            IntentFilter("INSTALLLOCK_ENROLL2")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver,
            IntentFilter("action_ble_disconnected")
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters every receiver that onCreate registered.
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            unregisterReceiver(mBroadcastReceiver1)
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(INSTALLLOCK_IDENTIFY)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(INSTALLLOCK_ENROLL)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(INSTALLLOCK_ENROLL2)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    override fun onStart(){
        super.onStart()
        // Scanning starts before the visibility flag is set, so the first results arrive while the
        // flag still reads false.
        startBLEscanner()
        activity_is_visible = true
        // When MainActivity has requested it, this screen closes as soon as it becomes visible.
        if(MainActivity.finishInstallActivities) {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stopping the scan here means no scan results arrive while the screen is hidden.
        stopBLEscanner()
        activity_is_visible = false
    }


    /**
     * V2 locks go straight to InstallLock3Activity; every other key type needs a server
     * confirmation first, which the callback returns on the UI thread.
     */
    fun goinstallLock3(serial: String) {

        val installable_ui = mAllInstallableDevices_keytype.get(serial)
        if (installable_ui != null && installable_ui  == DLKey.DLKeyType.V2) {

            val intent: Intent = Intent(this, InstallLock3Activity::class.java)
            intent.putExtra("value", serial)
            startActivity(intent)
        }
        else {
            isLockRegistered(serial) { lockRegistered, lockauth_error ->

                if (!lockRegistered) {
                    // Built from three string resources with the serial inserted, for example
                    // "<BL_line1_1> AB12 <BL_line1_2>" followed by two paragraphs; the reason
                    // passed to the callback is not shown.
                    var blockedline2 = resources.getString(R.string.BL_line1_1) + " " +
                        serial + " " +
                        resources.getString(R.string.BL_line1_2) + " \n\n" +
                        resources.getString(R.string.BL_line2) + " \n\n" +
                        resources.getString(R.string.BL_line3)

                    val builder: AlertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
                    builder.setTitle(resources.getString(R.string.attention))
                    builder.setMessage(blockedline2)
                    builder.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        resources.getString(R.string.ok),
                        DialogInterface.OnClickListener { _, _ -> gotoinapppurchase(hashMapOf(serial to lockauth_error)) }
                    )
                    // The single OK button opens the in-app purchase screen for this lock.
                    builder.show()
                }
                else {
                    val intent: Intent = Intent(this, InstallLock3Activity::class.java)
                    intent.putExtra("value", serial)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Only the map's keys are passed on; the values are dropped, and the ArrayList travels as a
     * Serializable extra.
     */
    fun gotoinapppurchase(lockstoblock: HashMap<String,String>) {
        var array_em = ArrayList<String>()

        for ((k,v) in lockstoblock)  {
            array_em.add(k)
        }

        val intent: Intent = Intent(this, InAppPurchaseActivity::class.java)
        intent.putExtra("lockstoblockarray", array_em as Serializable)
        startActivity(intent)
    }

    /**
     * Posts {"locks":{"AB12":""}} for serial "ab12" and calls back with (true, "") only on HTTP
     * 200 when locks.AB12.blockedreason is empty. A non-empty reason gives (false, reason), while
     * a network error, any other status, a missing key or malformed JSON gives (false, "").
     */
    fun isLockRegistered(locktocheck: String, callback:(Boolean, String)->Unit) {
        val client = OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        var requestvalueasHashMap = HashMap<String,String>()
        // The serial is upper-cased both here and when reading the reply, so the lookup key
        // matches whatever case the caller passed.
        requestvalueasHashMap[locktocheck.toUpperCase()] = ""
        val requestbody = mapOf("locks" to requestvalueasHashMap)
        val jsonObject = JSONObject(requestbody)

        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())

        val request = Request.Builder()
            .url(firebaseserver+"lookup_authlocks_SOU_authlocks_V3")
            .post(body)
            .build()

        // The loading dialog opens before the request and is closed on both the failure path and
        // the response path.
        showloading()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                // OkHttp calls back on a background thread, so the UI work and the caller's
                // callback are moved to the main thread.
                runOnUiThread() {

                    hideloading()
                    callback(false, "")
                }
            }

            override fun onResponse(call: Call, response: Response) {

                runOnUiThread() {

                    val status = response.code()

                    if(status == 200)
                    {
                        try
                        {
                            val responsedata = response.body()?.string()
                            val jRoot = JSONObject(responsedata)
                            val jLocks = jRoot.getJSONObject("locks")
                            // getJSONObject throws when the serial is absent from the reply, and
                            // the catch below turns that into (false, "").
                            val jLockData = jLocks.getJSONObject(locktocheck.toUpperCase())

                            val blockedreason = jLockData.getString("blockedreason")


                            if (blockedreason.length > 0) {
                                callback(false, blockedreason)
                            }
                            else {
                                callback(true, "")
                            }
                        }
                        catch (ex1: Exception) {
                            callback(false, "")
                        }
                    }
                    else {
                        callback(false, "")
                    }

                    // Runs after the callback, so a dialog the callback opens appears while the
                    // loading dialog is closing.
                    hideloading()
                }
            }
        })
    }

    /**
     * For example, RSSI values AB=-80, CD=-50 and EF=-65 produce the order CD, EF, AB, because the
     * values are sorted in descending order and toMap keeps that order.
     */
    fun createInstallLockList() {


        rVLocks.clear()

        val sorted = mAllInstallableDevices_RSSI.toList().sortedByDescending { (_, value) -> value }.toMap()
        for ((k,v) in sorted)  {
            rVLocks.add(k)
        }

        // A new adapter and layout manager are attached on every rebuild, so the list is redrawn
        // from scratch each time a new lock appears.
        installLockRecyclerView.adapter = InstallLock2Adapter(rVLocks)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        installLockRecyclerView.layoutManager = layoutManager
    }

    fun bluetoothTurnedOff() {
        stopBLEscanner()
    }

    fun bluetoothTurnedOn() {
        startBLEscanner()
    }

    /**
     * If Bluetooth is off, this only asks the system to enable it and does not scan; scanning then
     * starts through bluetoothTurnedOn once STATE_ON is broadcast.
     */
    fun startBLEscanner() {

        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

                startActivity(enableBtIntent)
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The scanner is fetched fresh each time, because the adapter hands out a
                    // scanner only while Bluetooth is enabled.
                    mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                    settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                    filters = ArrayList()
                    mLEScanner?.startScan(filters, settings, mScanCallback)

                    iscurrentlyscanning = true
                }
            }
        }
    }

    /**
     * Does nothing while Bluetooth is disabled; otherwise it stops the scan that uses the same
     * mScanCallback instance startBLEscanner registered.
     */
    fun stopBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                    mLEScanner?.stopScan(mScanCallback)

                    iscurrentlyscanning = false
                }
            }
        }
    }
    /**
     * Parses each advertisement with DLBleScanData.parseData and drops results that do not parse
     * or that have no DLDevice. It records MWM and DMI locks under their upper-cased device id,
     * adding each one only on its first sighting.
     */
    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            } else {
                val device: BluetoothDevice = result.device

                // Advertisements from devices named DfuDanaDevice are dropped before any parsing.
                if(device.name == "DfuDanaDevice") {
                    return;
                }

                if (result.scanRecord == null) {
                } else {

                    var scanrecord = result.scanRecord

                    // parseData returns null for advertisements it does not recognise, and the
                    // branch below drops those.
                    val data = DLBleScanData.parseData(scanrecord.bytes, device);

                    if (data == null) {
                    } else if (DLDevice.getDevice(data) == null) {
                    } else {

                        val installable = DLDevice.getDevice(data)

                        if (data is MWMBleScanData) {

                            // In this branch any exception is swallowed, so a malformed MWM record
                            // never reaches the other scan results.
                            try {
                                if (!mAllInstallableDevices.containsKey(data.getDeviceId().toUpperCase())) {

                                    mAllInstallableDevices.put(data.getDeviceId().toUpperCase(), installable)
                                    mAllInstallableDevices_designID.put(data.getDeviceId().toUpperCase(), data.designId)
                                    mAllInstallableDevices_inclusionReady.put(data.getDeviceId().toUpperCase(), data.inclusionReady())
                                    mAllInstallableDevices_keytype.put(data.getDeviceId().toUpperCase(), data.keyType)
                                    mAllInstallableDevices_RSSI.put(data.getDeviceId().toUpperCase(), result.rssi)
                                    mAllInstallableDevices_MacAddress.put(data.getDeviceId().toUpperCase(), device.address)
                                    mAllInstallableDevices_DLBleScanData.put(data.getDeviceId().toUpperCase(), data)

                                    // The list is rebuilt only when a new lock appears; later
                                    // sightings do not change its order.
                                    createInstallLockList()
                                }

                                val device1: DLDevice? = mAllInstallableDevices.get(data.getDeviceId().toUpperCase())
                                if (device1 != null) {
                                    // touch passes the latest RSSI and address to the DLDevice on
                                    // every sighting, not only the first.
                                    device1?.touch(data, result.rssi, device.address)
                                }
                            }
                            catch(ex:Exception) {
                            }
                        }

                        if (data is DMIBleScanData) {

                            if (!mAllInstallableDevices.containsKey(data.getDeviceId().toUpperCase())) {

                                mAllInstallableDevices.put(data.getDeviceId().toUpperCase(), installable)

                                mAllInstallableDevices_keytype.put(data.getDeviceId().toUpperCase(), data.keyType)

                                mAllInstallableDevices_RSSI.put(data.getDeviceId().toUpperCase(), result.rssi)
                                mAllInstallableDevices_MacAddress.put(data.getDeviceId().toUpperCase(), device.address)
                                mAllInstallableDevices_DLBleScanData.put(data.getDeviceId().toUpperCase(), data)
                                // DMI locks start as not enrolled until the server answers
                                // otherwise.
                                mAllInstallableDevices_isEnrolled.put(data.getDeviceId().toUpperCase(), false)

                                createInstallLockList()
                            }

                            // Called on every DMI result; the three-second throttle inside decides
                            // whether a request is actually sent.
                            getV3DeviceInfo_addit()

                            val device1: DLDevice? = mAllInstallableDevices.get(data.getDeviceId().toUpperCase())
                            if (device1 != null) {
                                device1?.touch(data, result.rssi, device.address)
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Starts at 0, so the first call always passes the throttle check.
     */
    var getV3DeviceInfo_addit_lastcalled = 0L

    /**
     * Throttled to one run per 3000 ms: with calls at 10000, 12000 and 13500 ms, the first runs,
     * the second returns (2000 is not above 3000), and the third runs (13500-10000=3500). The
     * timestamp is set before checking whether any V3 locks exist, so a run that finds none still
     * uses up the window.
     */
    fun getV3DeviceInfo_addit() {

        if((System.currentTimeMillis()-getV3DeviceInfo_addit_lastcalled)>3000) {               //3 Sekunden
        }
        else
        {
            return
        }

        getV3DeviceInfo_addit_lastcalled = System.currentTimeMillis()

        //erstelle ArrayList mit den Seriennummern
        var static_serials = ArrayList<String>()

        //hole mir die V3-Seriennummern
        for ((k,v) in mAllInstallableDevices)  {
            val dlKey = mAllInstallableDevices_keytype.get(k)
            if (dlKey != null && dlKey == DLKey.DLKeyType.V3) {
                static_serials.add(k)
            }
        }

        //Prüfe, ob es überhaupt V3-Locks gibt
        if(static_serials.isEmpty()) {
            return
        }

        //Prüfe nun, ob der Authentication-Token vorliegt
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // An empty stored token means no request is sent and the maps keep their current values.
        val usertoken_encrypted = prefs.getString("com.gallanor.danalockde.usertoken", "")
        if (usertoken_encrypted.length > 0) {


            //Entschlüssel den Token

            val danablue = resources.getString(R.string.dana_blue)
            // The decryption key is assembled at runtime from a string resource and a literal;
            // enrolllock builds it in exactly the same way, so both places must change together.
            var lona = danablue.reversed().toString()
            var lona1 = lona.removeRange(0, 5).toString()
            var lona2 = lona1.removeRange(0, 5).toString()
            var lona3 = lona1.removeRange(5, lona1.length).toString()

            val cleartext = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(usertoken_encrypted),
                AesCbcWithIntegrity.keys("LnzPr" + lona3.reversed().toString() + lona2))

            //Erstelle den request body
            val myarray = JSONArray()

            //fülle diesen
            for (i in 0..(static_serials.size-1)) {
                try {
                    val deviceserial = JSONObject()
                    deviceserial.put("serial_number", static_serials[i])
                    myarray.put(deviceserial)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // The array is stored as a string, so the body is
            // {"devices":"[{\"serial_number\":\"AB12\"}]"} rather than a nested JSON array.
            val requestvalueasHashMap = mapOf("devices" to myarray.toString())

            val jsonObject = JSONObject(requestvalueasHashMap)

            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())

            val webaddress = danaserver+"/ekey/v3/discoveries"

            //Und sende an den Server
            val client = OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(1, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(webaddress)
                .post(body)
                .addHeader("Authorization", "Bearer "+cleartext)
                .build()

            client.newCall(request).enqueue(object : Callback {

                //bei onFailure bitte einfach nur returnen
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {

                    val responsedata = response.body()?.string()
                    runOnUiThread() {

                        try {

                            val status = response.code()
                            if(status == 200) {

                                val jRoot = JSONObject(responsedata)
                                val jDevices = jRoot.getJSONArray("devices")

                                for (i in 0..(jDevices.length()-1)) {

                                    val jDevice = jDevices.getJSONObject(i)
                                    // The reply serial is upper-cased so it matches the scan map
                                    // keys.
                                    val serial_number = jDevice.getString("serial_number").toUpperCase()
                                    val device_type = jDevice.getString("device_type")
                                    val enroll_state = jDevice.getString("enroll_state")

                                    // Only the exact state "enrolled" counts as true; any other
                                    // value stores false.
                                    mAllInstallableDevices_isEnrolled.put(serial_number, enroll_state == "enrolled")
                                    mAllInstallableDevices_V3deviceType.put(serial_number, device_type)

                                }
                            }

                        } catch (ex: Exception) {

                        }
                    }
                }
            })
        }
    }


    /**
     * The guards run in order, and each one shows a toast or dialog and returns before the busy
     * flag is set. Once they pass, this sets the busy flag, pauses scanning, connects, sends identify
     * through IdentifyLockCallback, and disconnects after the command reports back.
     */
    fun identifylock(serial: String) {

        if(rVLocks.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val mydevice: DLDevice? = mAllInstallableDevices.get(serial)

        if(mydevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val macaddress = mAllInstallableDevices_MacAddress.get(serial)
        if (macaddress == null) {
            Toast.makeText(this, "macaddress == null", Toast.LENGTH_SHORT).show()
            return
        }

        val mykeytype: DLKey.DLKeyType? = mAllInstallableDevices_keytype.get(serial)
        if(mykeytype==null) {
            Toast.makeText(this, "keytype == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // While the auto-unlock service runs, the user is asked to stop it and must then tap
        // again, because this call has already returned.
        if (isMyServiceRunning(LocationTrackingService::class.java, this@InstallLock2Activity)) {
            AUinprogress_asktostop()
            return
        }

        if (isMyServiceRunning(WidgetService::class.java, this@InstallLock2Activity)) {
            Widgetinprogress_asktostop()
            return
        }

        // The busy flag is global, so a connection started from another screen also blocks this
        // one.
        if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // Set before connecting, so a second tap during the connect attempt is rejected by the
        // check above.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true

        // Scanning is paused for the whole connection attempt and resumes through
        // connectToLockProgressDone.
        connectToLockProgressStarted()

        mService = SoularCustomClass2.bleService

        showloading()

        // Passes the MAC address and key type recorded at scan time; the third argument is passed
        // through unchanged.
        mService?.bleConnect(macaddress, mykeytype, 2,
            IdentifyLockCallback(this, mydevice)
        )
    }

    /**
     * Uses the same guards and connect sequence as identifylock, then sends enroll with the chosen
     * name. When enroll reports back, EnrollLockCallback broadcasts ENROLLMENT_DONE or
     * ENROLLMENT_FAILED.
     */
    fun enrolllock(serial: String, lockname: String) {

        if(rVLocks.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val mydevice: DLDevice? = mAllInstallableDevices.get(serial)

        if(mydevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val macaddress = mAllInstallableDevices_MacAddress.get(serial)
        if (macaddress == null) {
            Toast.makeText(this, "macaddress == null", Toast.LENGTH_SHORT).show()
            return
        }

        val mykeytype: DLKey.DLKeyType? = mAllInstallableDevices_keytype.get(serial)
        if(mykeytype==null) {
            Toast.makeText(this, "keytype == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }

        if (isMyServiceRunning(LocationTrackingService::class.java, this@InstallLock2Activity)) {
            AUinprogress_asktostop()
            return
        }

        if (isMyServiceRunning(WidgetService::class.java, this@InstallLock2Activity)) {
            Widgetinprogress_asktostop()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        SoularCustomClass2.bluetoothLeEkeyService_busy = true

        connectToLockProgressStarted()

        mService = SoularCustomClass2.bleService

        //dies ist jetzt erst mal dafür da, die Lock zu reservieren
        val prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val usertoken_encrypted = prefs.getString("com.gallanor.danalockde.usertoken", "")
        // Without a stored token, enrollment still proceeds but no token is handed to User.
        if (usertoken_encrypted.length > 0) {

            val danablue = resources.getString(R.string.dana_blue)
            var lona = danablue.reversed().toString()
            var lona1 = lona.removeRange(0, 5).toString()
            var lona2 = lona1.removeRange(0, 5).toString()
            var lona3 = lona1.removeRange(5, lona1.length).toString()

            val cleartext = AesCbcWithIntegrity.decryptString(
                AesCbcWithIntegrity.CipherTextIvMac(usertoken_encrypted),
                AesCbcWithIntegrity.keys("LnzPr" + lona3.reversed().toString() + lona2))

            // The decrypted token is saved through User before the connection is opened.
            User.saveAuthenticationToken(this@InstallLock2Activity, cleartext)
        }

        mService?.bleConnect(macaddress, mykeytype, 2,
            EnrollLockCallback(this, mydevice, lockname)
        )
    }

    /**
     * Stops the scan so that scanning does not keep running while a lock connection is in
     * progress.
     */
    fun connectToLockProgressStarted() {
        stopBLEscanner()
    }

    /**
     * Restarts scanning only while the app process is in the foreground, so a failed connection in
     * the background leaves the scanner off.
     */
    fun connectToLockProgressDone() {

        if(appInForeground(this))
        {
            startBLEscanner()
        }
    }

    /**
     * Returns false when the system reports no running process list, and true only when this
     * package's process has foreground importance.
     */
    fun appInForeground(context: Context) : Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = am.runningAppProcesses ?: return false

        return runningAppProcesses.any {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /**
     * The negative button only closes the dialog; the positive button stops
     * LocationTrackingService, and both API branches make the same stopService call.
     */
    fun AUinprogress_asktostop() {

        val dialog =
            AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle("Attention")

        dialog.setMessage("There´s an Auto Unlock progress pending. If you currently want to operate any lock from the App you need to cancel the Auto Unlock progress.")
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            "Keep AutoUnlock",
            DialogInterface.OnClickListener { _, _ -> }
        )
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "Cancel AutoUnlock",
            DialogInterface.OnClickListener {
                    dialog, which ->

                val serviceIntent = Intent(this, LocationTrackingService::class.java)

                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                {
                    stopService(serviceIntent)
                }
                else
                {
                    stopService(serviceIntent)
                }

            }
        )
        dialog.show()
    }

    /**
     * The negative button only closes the dialog; the positive button stops WidgetService, and
     * both API branches make the same stopService call.
     */
    fun Widgetinprogress_asktostop() {

        val dialog =
            AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle("Attention")

        dialog.setMessage("There´s an Widget progress pending. If you currently want to operate any lock from the App you need to cancel the Auto Unlock progress.")
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            "Keep Widget-Progress",
            DialogInterface.OnClickListener { _, _ -> }
        )
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "Cancel Widget-Progress",
            DialogInterface.OnClickListener {
                    dialog, which ->

                val WidgetserviceIntent = Intent(this, WidgetService::class.java)

                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                {
                    stopService(WidgetserviceIntent)
                }
                else
                {
                    stopService(WidgetserviceIntent)
                }

            }
        )
        dialog.show()
    }

    /**
     * Matches by fully qualified class name; on newer Android versions getRunningServices reports
     * only the caller's own services, which includes the two services checked here.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, mycontext: Context): Boolean {
        val manager = mycontext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Each call builds a new full-screen, non-cancelable dialog with a transparent background and
     * keeps only the newest one.
     */
    fun showloading() {
        progressDialog =  Dialog(this@InstallLock2Activity, R.style.progress_dialog);
        progressDialog?.setContentView(R.layout.dialog);
        progressDialog?.setCancelable(false);
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Does nothing if showloading has never been called.
     */
    fun hideloading() {
        progressDialog?.dismiss()
    }
}
