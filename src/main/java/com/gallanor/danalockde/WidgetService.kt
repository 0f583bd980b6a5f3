/*
 * Runs one lock or unlock command for a home-screen widget as an Android service, using the user's
 * stored ekeys and the last saved BLE scan of that lock. onStartCommand reads the lock id and
 * command from the intent, sometimes scans for ten seconds first, and then calls unlocklock() or
 * locklock(). Those methods decrypt the keys, find the device, connect through the shared BLE
 * service and report the outcome to PelratroAppWidget as a WIDGET_DONE broadcast. On success the
 * event is also posted to two web endpoints. The flag lockunlocklockgotcallback and the shared
 * busy flag in SoularCustomClass2 coordinate with the disconnect receiver and the delayed
 * self-stop, so the service only stops once no lock operation is waiting for its result.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * A started service only: onBind returns null, and all work arrives through start intents and the
 * local disconnect broadcast.
 */
class WidgetService : Service() {

    /**
     * Uppercased "lock" extra. It is compared against uppercased key device ids and against the id
     * inside saved scan-result preference keys. It is null when the intent lacks the extra or is
     * itself null.
     */
    var currentLockinWidgetService: String? = null
    /**
     * Uppercased "command" extra. Only "UNLOCK" and "LOCK" trigger work; any other value or null
     * makes the delayed task do nothing.
     */
    var currentlockingcommand: String? = null
    /**
     * True while no lock operation awaits its result. It is set false just before bleConnect and
     * set back to true by the lock/unlock continuation or by disconnectReceiver. stopthisservice()
     * stops the service only if this is true when its delay ends.
     */
    var lockunlocklockgotcallback: Boolean = true

    /**
     * Re-read from the adapter in both startBLEscanner() and stopBLEscanner(), so it only holds
     * the scanner fetched last.
     */
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: MutableList<ScanFilter>? = null
    /**
     * Tracks whether startBLEscanner() has started a scan that stopBLEscanner() has not yet
     * stopped.
     */
    var iscurrentlyscanning = false


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Both extras are reread on every start, and the posted tasks read the fields only when
        // they run. A newer start therefore replaces the command that an earlier, still-waiting
        // task will execute.
        currentLockinWidgetService = intent?.getStringExtra("lock")?.toUpperCase()
        currentlockingcommand = intent?.getStringExtra("command")?.toUpperCase()

        // While SoularCustomClass2.widgetwasrunningafterreboot is false, a 10000 ms low-latency
        // scan runs before the command. The flag is set true when that delay ends, so later starts
        // take the 500 ms path.
        if (SoularCustomClass2.widgetwasrunningafterreboot == false) {
            // starting scan
            startBLEscanner()

            // The no-argument Handler binds to the main thread's Looper here, because
            // onStartCommand runs on the main thread. The command therefore runs on that thread
            // after the delay.
            Handler().postDelayed({
                // stopping scan and executing command
                SoularCustomClass2.widgetwasrunningafterreboot = true
                stopBLEscanner()

                // String equality on the uppercased command, so "unlock" in the intent also
                // matches.
                if (currentlockingcommand == "UNLOCK") {
                    unlocklock()
                } else if (currentlockingcommand == "LOCK") {
                    locklock()
                }
            }, 10000)
        } else {
            // executing command directly after a short delay
            Handler().postDelayed({
                if (currentlockingcommand == "UNLOCK") {
                    unlocklock()
                } else if (currentlockingcommand == "LOCK") {
                    locklock()
                }
            }, 500)
        }

        // START_STICKY lets the system recreate the service after it is killed. Such a restart may
        // pass a null intent, which leaves both fields null, so neither command runs.
        return START_STICKY
    }

    /**
     * Starts a scan only when the adapter exists, is enabled and the API level is 21 or higher. If
     * the adapter is off, it asks the user to enable Bluetooth instead, and no scan runs for this
     * command.
     */
    fun startBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                val enableBTint = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context, which has no task of its own.
                enableBTint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(enableBTint)
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                    settings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                    // An empty filter list means every advertisement seen is delivered to
                    // mScanCallback.
                    filters = ArrayList()
                    mLEScanner?.startScan(filters, settings, mScanCallback)
                    iscurrentlyscanning = true
                }
            }
        }
    }

    fun stopBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled != false) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner
                    // stopScan must receive the same callback instance given to startScan so the
                    // system can identify which scan to end.
                    mLEScanner?.stopScan(mScanCallback)
                    iscurrentlyscanning = false
                }
            }
        }
    }

    /**
     * Receives results of the scan started above. It returns early while the adapter is off, and
     * otherwise only reads the device without keeping anything.
     */
    private val mScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {

            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                return
            }

            result.device
        }
    }


    /**
     * Registered in onCreate with LocalBroadcastManager for "action_ble_disconnected". The reason
     * comes from "extra_disconnected_status" and defaults to 0 when absent.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val reason = intent.getIntExtra("extra_disconnected_status", 0)
            // A disconnect while an operation is still pending (flag false) is reported to the
            // widget as a failure with its reason code. The flag is then reset, so the failure is
            // not sent twice and the scheduled stop can proceed.
            if (!lockunlocklockgotcallback) {
                sendstatusfailed(reason)
                lockunlocklockgotcallback = true
            }
            // Both branches schedule the same delayed stop, so every disconnect leads to
            // stopthisservice() whatever its code.
            when (reason) {
                0, 19 -> {
                    stopthisservice()
                }
                else -> {
                    stopthisservice()
                }
            }
        }
    }

    /**
     * Waits 5000 ms, then stops the service only if no operation is pending at that moment. If one
     * is still running, this call does nothing and a later call must do the stop. Handler() binds
     * to the calling thread's Looper, so callers need a thread that has one.
     */
    fun stopthisservice() {
        Handler().postDelayed({
            if (lockunlocklockgotcallback) {
                stopSelf()
            }
        }, 5000)
    }

    /**
     * Sends WIDGET_DONE to PelratroAppWidget with msg "Failed Disc. <state>"; for example, reason
     * 8 gives "Failed Disc. 8".
     */
    fun sendstatusfailed(state: Int) {
        val intent = Intent(this, PelratroAppWidget::class.java)
        intent.action = "WIDGET_DONE"
        intent.putExtra("msg", "Failed Disc. $state")

        // The request code is the current time in milliseconds truncated to an Int, so it can be
        // negative. With flags 0, a code that differs from earlier calls stops the system from
        // handing back an older matching PendingIntent that still carries its old extras.
        PendingIntent.getBroadcast(this, System.currentTimeMillis().toInt(), intent, 0).send()
    }


    /**
     * Creates or updates the low-importance channel for the foreground notification and returns
     * its id. It is callable only on API 26 or higher. Creating a channel whose id already exists
     * does not add a second channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        val channelId = "com.gallanor.danalockde.widgetinprogress"

        val channelName = "Widget Progress Indicator"
        val channel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_LOW
        )
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        return channelId
    }


    /**
     * An overload with no arguments; the call inside it resolves to Service.startForeground(int,
     * Notification). On API 26 or higher it uses the channel from createNotificationChannel();
     * below that the id stays empty, which NotificationCompat ignores on those versions.
     */
    private fun startForeground() {
        var channelID: String = ""

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelID = createNotificationChannel()
        }

        // for foreground service
        val builder = NotificationCompat.Builder(this, channelID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.autounlock_ingrogress)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("Widget Locking in Progress..")
                .build()

        // Notification id 101 stays shown as an ongoing notification until stopForeground(true) in
        // onDestroy removes it.
        startForeground(101, builder)

    }

    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * The receiver is registered before any command runs, so a disconnect during the first
     * operation is seen. Foreground mode is entered only on API 26 or higher.
     */
    override fun onCreate() {
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver,
                IntentFilter("action_ble_disconnected"))

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(true)
        }

        // Unregisters the same receiver instance that onCreate registered; the two
        // LocalBroadcastManager calls must stay paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    /**
     * Unlocks the lock named by currentLockinWidgetService. Steps run in order: decrypt keys, load
     * the MAC map, find the key, build the device, load the saved scan, touch the device, check
     * the adapter, take the busy flag, connect, unlock. Any failing step posts a notification
     * naming its check, schedules stopthisservice() and returns.
     */
    fun unlocklock() {
        if (currentLockinWidgetService == null) {
            sendnotification("unlocklock()", "currentLockinWidgetService == null", true, System.currentTimeMillis().toInt())
            stopthisservice()
            return
        }

        val lockIdHex = currentLockinWidgetService

        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val gson = Gson()

        val ekeys = ArrayList<DLKey>()
        var mAllDevices_MacAddress = HashMap<String, String>()

        // init userkeys
        var string_decoded = sharedPreferences.getString("com.gallanor.danalockde.userkeys", "")
        // An empty stored key string skips every step and falls to the "userkeys.isEmpty" branch
        // at the bottom.
        if (string_decoded.isNotEmpty()) {
            // derive the storage key from the bundled resource string
            val keytemp = resources.getString(R.string.dana_blue)
            // The key string is built by reversing the resource, dropping its first five
            // characters, then joining "LnzPr", the next five characters reversed back, and the
            // rest. For a resource "ABCDEFGHIJKL": the reverse is "LKJIHGFEDCBA", dropping five
            // gives "GFEDCBA", and the result is "LnzPr" + "CDEFG" + "BA". The resource needs at
            // least 10 characters, or removeRange throws.
            val keytempReversed = keytemp.reversed().removeRange(0, 5)
            val key = "LnzPr" + keytempReversed.removeRange(5, keytempReversed.length).reversed() + keytempReversed.removeRange(0, 5)

            // The decrypted text is JSON that holds up to two key arrays.
            string_decoded = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(string_decoded), AesCbcWithIntegrity.keys(key))

            try {
                // V2 keys come from the "PLCIRS" array and V3 keys from "keys". A missing array
                // throws JSONException, which is caught, so the other array still loads.
                ekeys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(string_decoded).getJSONArray("PLCIRS")))
            } catch (e: JSONException) { e.printStackTrace() }

            try {
                ekeys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(string_decoded).getJSONArray("keys")))
            } catch (e: JSONException) { e.printStackTrace() }


            // init mAllDevices_MacAddress

            string_decoded = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "")
            if (string_decoded.isNotEmpty()) {
                // Maps uppercase device ids to MAC address strings for touch() below. An empty
                // preference ends the command.
                mAllDevices_MacAddress = gson.fromJson(string_decoded, object : TypeToken<HashMap<String, String>>() {}.type)
            } else {
                sendnotification("unlocklock()", "error deserialize mAllDevices_MacAddress", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            var dKey: DLKey? = null
            // The loop has no break, so when several keys match the lock id case-insensitively,
            // the last one wins; V3 keys are added after V2 keys.
            for (key in ekeys) {
                if (key.deviceId.toUpperCase() == lockIdHex?.toUpperCase()) {
                    dKey = key
                }
            }

            val Key: DLKey? = dKey

            // Get the corresponding device for this key
            if (Key == null) {
                sendnotification("unlocklock()", "Key == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // DLDevice.getDevice can return null for a key it cannot map to a device; that ends
            // the command.
            val dlDevice_temp: DLDevice? = DLDevice.getDevice(Key)

            if (dlDevice_temp == null) {
                sendnotification("unlocklock()", "dlDevice_temp == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // get last latest saved scan to run this command
            var mDLBleScanData: DLBleScanData ?= null
            var result: ScanResult? = null
            // Searches every preference for a saved scan result of this lock. After removing the
            // prefix and any double quotes, the key must equal the uppercased lock id exactly. For
            // example, a key ending in ScanResult_"AB12" matches "AB12", but one ending in "ab12"
            // does not.
            for (entry in sharedPreferences.all.entries) {
                if (entry.key.contains("ScanResult_")) {
                    if (entry.key.replace("com.gallanor.danalockde.ScanResult_", "").replace("\"", "") == lockIdHex) {
                        val jsonResult = entry.value.toString()
                        val type = object : TypeToken<ScanResult>() {}.type

                        // A result that fails to parse posts a notification but does not end the
                        // loop. A later match can still set result; if none does, the null check
                        // below ends the command.
                        try {
                            result = gson.fromJson(jsonResult, type)
                        } catch (e: Exception) {
                            val text = "Exception while parsing scan result $e"
                            print(text)
                            sendnotification("unlocklock()", "Exception while parsing scan result", true, System.currentTimeMillis().toInt())
                        }
                    }
                }
            }

            if (result == null) {
                sendnotification("unlocklock()", "result == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // The raw advertisement bytes and device of the saved result become DLBleScanData. A
            // result without a scan record leaves it null.
            if (result?.scanRecord != null) {
                mDLBleScanData = DLBleScanData.parseData(result?.scanRecord!!.bytes, result?.device)
            }

            if (mDLBleScanData == null) {
                sendnotification("unlocklock()", "mDLBleScanData == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // Touch the device before initiating a connection
            dlDevice_temp.touch(mDLBleScanData, -70, mAllDevices_MacAddress[Key.deviceId.toUpperCase()])


            if (SoularCustomClass2.mBluetoothAdapter == null) {
                sendnotification("unlocklock()", "mBluetoothAdapter == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // A present but disabled adapter also ends the command, with the same message text as
            // the null case.
            if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                sendnotification("unlocklock()", "mBluetoothAdapter == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }


            // The busy flag in SoularCustomClass2 is shared with other users of the BLE service,
            // and while it is set this command gives up. Taking the flag and clearing
            // lockunlocklockgotcallback happen together before connecting. From then on, pending
            // stopthisservice() calls wait, and the disconnect receiver treats the operation as in
            // progress.
            if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                val errmsg = getString(R.string.connectservicebusy)
                sendnotification("Widget", errmsg, true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            } else {
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                lockunlocklockgotcallback = false
            }

            // Establish a connection to the device
            val mService = SoularCustomClass2.bleService
            // If SoularCustomClass2.bleService is null, the safe call skips the connection and no
            // callback arrives.
            mService?.bleConnect(dlDevice_temp.macAddress, Key.type, 2,
                    object : BluetoothLeEkeyService.BLEConnectContinuation {
                        override fun callback(bleStatus: BluetoothLeEkeyService.BleStatus?) {
                            // Any status other than Connected disconnects and reports the status.
                            // lockunlocklockgotcallback stays false here, so the scheduled stop
                            // only proceeds if a disconnect broadcast resets it.
                            if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                                mService?.bleDisconnect()
                                sendnotification("unlocklock()", "could not connect $bleStatus", true, System.currentTimeMillis().toInt())
                                stopthisservice()
                                return
                            }

                            // The smart cast allows unlock only on devices that implement
                            // LockableDevice. For other device types the callback ends with no
                            // result.
                            if (dlDevice_temp is LockableDevice) {

                                dlDevice_temp.unlock(object : DanaDevice.Continuation {
                                    override fun run(status: DanaDevice.Status) {
                                        // Disconnects first and marks the operation finished, so
                                        // the next stopthisservice() call or disconnect broadcast
                                        // stops the service without a failure report.
                                        mService?.bleDisconnect()
                                        lockunlocklockgotcallback = true
                                        if (status != DanaDevice.Status.OKAY) {
                                            val intent = Intent(this@WidgetService, PelratroAppWidget::class.java)
                                            intent.action = "WIDGET_DONE"
                                            intent.putExtra("msg", "Failed $status")

                                            PendingIntent.getBroadcast(this@WidgetService, System.currentTimeMillis().toInt(), intent, 0).send()
                                        } else {
                                            // Event id 2 marks an unlock. The 100 is only a
                                            // fallback battery level that sendlog uses when no
                                            // stored level exists. The counters are zero, and the
                                            // time is in Unix seconds; for example, 5123 ms
                                            // becomes 5.
                                            sendlog(Key.deviceId.toUpperCase(), 2, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                                            sendpushevent(Key.deviceId.toUpperCase(), Key.alias, "UNLOCK")

                                            // send broadcast
                                            val intent = Intent(this@WidgetService, PelratroAppWidget::class.java)
                                            intent.action = "WIDGET_DONE"
                                            intent.putExtra("msg", getString(R.string.widgetunlocked))

                                            // Success text comes from R.string.widgetunlocked and
                                            // is sent with a time-based request code, as in
                                            // sendstatusfailed().
                                            PendingIntent.getBroadcast(this@WidgetService, System.currentTimeMillis().toInt(), intent, 0).send()
                                        }
                                    }
                                })

                            }


                        }
                    }
            )


        } else {
            // Reached only when the stored user key string is empty.
            sendnotification("unlocklock()", "userkeys.isEmpty", true, System.currentTimeMillis().toInt())
            stopthisservice()
            return
        }

    }

    /**
     * Mirrors unlocklock() step for step. It differs only in calling lock(), using log event id 1,
     * sending push event "LOCK" and showing R.string.widgetlocked on success. Any change to the
     * shared steps has to be made in both methods.
     */
    fun locklock() {
        if (currentLockinWidgetService == null) {
            sendnotification("locklock()", "currentLockinWidgetService == null", true, System.currentTimeMillis().toInt())
            stopthisservice()
            return
        }

        val lockIdHex = currentLockinWidgetService

        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val gson = Gson()

        val ekeys = ArrayList<DLKey>()
        var mAllDevices_MacAddress = HashMap<String, String>()

        // init userkeys
        var string_decoded = sharedPreferences.getString("com.gallanor.danalockde.userkeys", "")
        // Same key derivation as in unlocklock(); the resource again needs at least 10 characters.
        if (string_decoded.isNotEmpty()) {
            // derive the storage key from the bundled resource string
            val keytemp = resources.getString(R.string.dana_blue)
            val keytempReversed = keytemp.reversed().removeRange(0, 5)
            val key = "LnzPr" + keytempReversed.removeRange(5, keytempReversed.length).reversed() + keytempReversed.removeRange(0, 5)

            string_decoded = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(string_decoded), AesCbcWithIntegrity.keys(key))

            try {
                // Either array may be missing; each parse failure is caught on its own.
                ekeys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(string_decoded).getJSONArray("PLCIRS")))
            } catch (e: JSONException) { e.printStackTrace() }

            try {
                ekeys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(string_decoded).getJSONArray("keys")))
            } catch (e: JSONException) { e.printStackTrace() }


            // init mAllDevices_MacAddress

            string_decoded = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "")
            if (string_decoded.isNotEmpty()) {
                mAllDevices_MacAddress = gson.fromJson(string_decoded, object : TypeToken<HashMap<String, String>>() {}.type)
            } else {
                sendnotification("locklock()", "error deserialize mAllDevices_MacAddress", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            var dKey: DLKey? = null
            // No break here either, so the last case-insensitive match is used.
            for (key in ekeys) {
                if (key.deviceId.toUpperCase() == lockIdHex?.toUpperCase()) {
                    dKey = key
                }
            }

            val Key: DLKey? = dKey

            // Get the corresponding device for this key
            if (Key == null) {
                sendnotification("locklock()", "Key == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            val dlDevice_temp: DLDevice? = DLDevice.getDevice(Key)

            if (dlDevice_temp == null) {
                sendnotification("locklock()", "dlDevice_temp == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // get last latest saved scan to run this command
            var mDLBleScanData: DLBleScanData ?= null
            var result: ScanResult? = null
            for (entry in sharedPreferences.all.entries) {
                if (entry.key.contains("ScanResult_")) {
                    // The same exact match applies: the stripped preference key must equal the
                    // uppercased lock id.
                    if (entry.key.replace("com.gallanor.danalockde.ScanResult_", "").replace("\"", "") == lockIdHex) {
                        val jsonResult = entry.value.toString()
                        val type = object : TypeToken<ScanResult>() {}.type

                        try {
                            result = gson.fromJson(jsonResult, type)
                        } catch (e: Exception) {
                            val text = "Exception while parsing scan result $e"
                            print(text)
                            sendnotification("locklock()", "Exception while parsing scan result", true, System.currentTimeMillis().toInt())
                        }
                    }
                }
            }

            if (result == null) {
                sendnotification("locklock()", "result == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // Without a scan record, the data stays null and the next check ends the command.
            if (result?.scanRecord != null) {
                mDLBleScanData = DLBleScanData.parseData(result?.scanRecord!!.bytes, result?.device)
            }

            if (mDLBleScanData == null) {
                sendnotification("locklock()", "mDLBleScanData == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            // Touch the device before initiating a connection
            dlDevice_temp.touch(mDLBleScanData, -70, mAllDevices_MacAddress[Key.deviceId.toUpperCase()])


            if (SoularCustomClass2.mBluetoothAdapter == null) {
                sendnotification("locklock()", "mBluetoothAdapter == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }

            if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                sendnotification("locklock()", "mBluetoothAdapter == null", true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            }


            // The shared busy flag keeps this lock from starting while another BLE operation holds
            // the service.
            if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                val errmsg = getString(R.string.connectservicebusy)
                sendnotification("Widget", errmsg, true, System.currentTimeMillis().toInt())
                stopthisservice()
                return
            } else {
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                lockunlocklockgotcallback = false
            }

            // Establish a connection to the device
            val mService = SoularCustomClass2.bleService
            mService?.bleConnect(dlDevice_temp.macAddress, Key.type, 2,
                    object : BluetoothLeEkeyService.BLEConnectContinuation {
                        override fun callback(bleStatus: BluetoothLeEkeyService.BleStatus?) {
                            // On a failed connect the pending flag stays false, as in
                            // unlocklock().
                            if (bleStatus != BluetoothLeEkeyService.BleStatus.Connected) {
                                mService?.bleDisconnect()
                                sendnotification("locklock()", "could not connect $bleStatus", true, System.currentTimeMillis().toInt())
                                stopthisservice()
                                return
                            }

                            if (dlDevice_temp is LockableDevice) {

                                // Runs only for LockableDevice instances. The continuation
                                // disconnects and clears the pending flag before reporting.
                                dlDevice_temp.lock(object : DanaDevice.Continuation {
                                    override fun run(status: DanaDevice.Status) {
                                        mService?.bleDisconnect()
                                        lockunlocklockgotcallback = true
                                        if (status != DanaDevice.Status.OKAY) {

                                            val intent = Intent(this@WidgetService, PelratroAppWidget::class.java)
                                            intent.action = "WIDGET_DONE"
                                            intent.putExtra("msg", "Failed $status")

                                            PendingIntent.getBroadcast(this@WidgetService, System.currentTimeMillis().toInt(), intent, 0).send()
                                        } else {

                                            // Event id 1 marks a lock in the activity log.
                                            sendlog(Key.deviceId.toUpperCase(), 1, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                                            sendpushevent(Key.deviceId.toUpperCase(), Key.alias, "LOCK")

                                            // send broadcast
                                            val intent = Intent(this@WidgetService, PelratroAppWidget::class.java)
                                            intent.action = "WIDGET_DONE"
                                            intent.putExtra("msg", getString(R.string.widgetlocked))

                                            PendingIntent.getBroadcast(this@WidgetService, System.currentTimeMillis().toInt(), intent, 0).send()
                                        }
                                    }
                                })

                            }


                        }
                    }
            )


        } else {
            // Reached only when the stored user key string is empty.
            sendnotification("locklock()", "userkeys.isEmpty", true, System.currentTimeMillis().toInt())
            stopthisservice()
            return
        }
    }


    /**
     * Posts a status or error notification. When alldetails is true, the time is appended; for
     * example, "Key == null" becomes "Key == null, 14:03:27". Callers pass the current
     * milliseconds as noid, so each call appears as its own notification instead of replacing the
     * last one.
     */
    fun sendnotification(
            Title: String,
            Text: String,
            alldetails: Boolean,
            noid: Int) {
        // notification for error message

        val datetimetext = SimpleDateFormat("HH:mm:ss").format(Date())
        var finalmessage = Text

        if (alldetails) {finalmessage += ", $datetimetext"}

        val context = this
        // Below API 26, the notification uses the default notification sound and the accent colour
        // and is posted through the system NotificationManager. From API 26 on, it goes to channel
        // "com.gallanor.danalockde.news" through SoularCustomClass2.notificationManager. That
        // channel must already exist for the system to show the notification, and a null manager
        // posts nothing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {

            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val builder = Notification.Builder(applicationContext)
                    .setContentTitle(Title)
                    .setContentText(finalmessage)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setColor(resources.getColor(R.color.colorAccent))
                    .setSound(notificationSound)

            val notification = builder.build()

            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(noid, notification)
        } else {

            val notification = Notification.Builder(context, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(finalmessage)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

            SoularCustomClass2.notificationManager?.notify(noid, notification) // send notification
        }
    }


    /**
     * Posts an activity log entry only when both a username and an encrypted token are stored. The
     * token is decrypted with the same derived key as the user keys and sent as a Bearer header.
     */
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int, unlatchcount: Int, locktime: Int) {
        // get user name

        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        var string_decoded = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (string_decoded.isNotEmpty()) {

            // get user token
            var string_decoded = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (string_decoded.isNotEmpty()) {

                // derive the storage key from the bundled resource string
                val keytemp = resources.getString(R.string.dana_blue)
                val keytempReversed = keytemp.reversed().removeRange(0, 5)
                val key = "LnzPr" + keytempReversed.removeRange(5, keytempReversed.length).reversed() + keytempReversed.removeRange(0, 5)

                string_decoded = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(string_decoded), AesCbcWithIntegrity.keys(key))

                // First looks up the cached map in MainActivity under the uppercased MAC. On a
                // miss, it loads the stored JSON map into that cache, converting each value with
                // toInt(), which throws on non-numeric text, then looks up again and falls back to
                // the batterylevel argument. For example, with an empty cache and stored
                // {"AB12":"87"}, the result is 87; with no entry, it is the 100 passed by callers.
                val batterylvl: Int = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] ?: run {
                    // refresh mAllDevices_BatteryLevel list
                    val gson = Gson()
                    val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    var mAllDevices_BatteryLevel = HashMap<String, String>()

                    val string_decoded = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")
                    if (string_decoded.isNotEmpty()) {
                        mAllDevices_BatteryLevel = gson.fromJson(string_decoded, object : TypeToken<HashMap<String, String>>() {}.type)
                    }

                    for ((key, value) in mAllDevices_BatteryLevel) {
                        MainActivity.mAllDevices_BatteryLevel[key] = value.toInt()
                    }

                    MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()] ?: batterylevel
                }

                // The body has the shape {"log": {"mac": ..., "eventid": ..., ..., "locktime":
                // ...}}, built from nested maps.
                val json = JSONObject(mapOf("log" to mapOf(
                    "mac" to mac,
                    "eventid" to eventid,
                    "batterylevel" to batterylvl,
                    "errorcount" to errorcount,
                    "latchcount" to latchcount,
                    "unlatchcount" to unlatchcount,
                    "locktime" to locktime)))

                val mediaType = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(mediaType, json.toString())
                // The URL is danaserver + "/ekey/v3/devices/" + mac + "/activities", where mac is
                // the uppercased device id passed by callers.
                val endpoint = "$danaserver/ekey/v3/devices/$mac/activities"
                val client = OkHttpClient()

                val request = Request.Builder()
                    .url(endpoint)
                    .post(body)
                    .addHeader("Authorization", "Bearer $string_decoded")
                    .build()

                // enqueue runs the request on OkHttp's worker threads and returns at once, so the
                // widget broadcast that follows does not wait for it.
                client.newCall(request).enqueue(object: Callback {
                    @Throws(IOException::class)
                    override fun onResponse(call: Call?, response: Response?) {
                        // string() reads the whole body and closes it, which releases the
                        // connection; the text is not used, and failures are ignored.
                        response?.body()?.string()
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        //do nothing
                    }
                })


            }
        }

    }

    /**
     * Sends the lock event to the push endpoint when a username and token are stored. Unlike
     * sendlog(), the decrypted token travels in the JSON body rather than in a header.
     */
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun sendpushevent(lock: String, lockname: String, event: String) {
        // get user name

        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        val userusername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (userusername.isNotEmpty()) {

            // get user token
            var string_decoded = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (string_decoded.isNotEmpty()) {

                // derive the storage key from the bundled resource string
                val keytemp = resources.getString(R.string.dana_blue)
                val keytempReversed = keytemp.reversed().removeRange(0, 5)
                val key = "LnzPr" + keytempReversed.removeRange(5, keytempReversed.length).reversed() + keytempReversed.removeRange(0, 5)

                string_decoded = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(string_decoded), AesCbcWithIntegrity.keys(key))

                // Uppercasing happens after the replacement; for example, "ab.cd" becomes
                // "AB%2ECD", and uppercasing leaves "%2E" unchanged.
                val json = JSONObject(mapOf(
                    "username" to userusername.replace(".", "%2E").toUpperCase(),       // dots in the user name are sent percent-encoded
                    "token" to string_decoded,
                    "lock" to lock,
                    "lockname" to lockname,
                    "event" to event))

                val mediaType = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(mediaType, json.toString())
                // The path is appended directly, so firebaseserver must already end with a path
                // separator.
                val endpoint = "$firebaseserver" + "sendpushevent"
                val client = OkHttpClient()

                val request = Request.Builder()
                    .url(endpoint)
                    .post(body)
                    .build()

                // Fire-and-forget, as in sendlog(): the response body is read and closed, and
                // failures are ignored.
                client.newCall(request).enqueue(object: Callback {
                    @Throws(IOException::class)
                    override fun onResponse(call: Call?, response: Response?) {
                        response?.body()?.string()
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        //do nothing
                    }
                })


            }
        }
    }

}
