/*
 * Handles a broadcast that asks to unlock a named lock, then clears notification 99. The unlock
 * path decrypts the user keys stored in shared preferences and finds the key whose deviceId
 * matches the requested lock. It then rebuilds that lock's cached BLE scan result from
 * preferences, hands it to the device model, and connects through the shared BLE service kept on
 * SoularCustomClass2. Every failed step posts a diagnostic notification and returns early. After a
 * successful unlock, sendlog and sendpushevent decrypt the stored user token the same way and send
 * asynchronous POSTs whose responses are not acted on.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
 * The receiver keeps no state of its own. Context, notification manager, Bluetooth adapter,
 * service and busy flag all come from static members of SoularCustomClass2, so mContext must be
 * set before any broadcast arrives or the !! calls throw.
 */
class ActionReceiver : BroadcastReceiver() {

    /**
     * An unlock starts only when the "action" extra is "unlocklock" and a "lock" extra is present.
     * Cancelling notification 99 happens for every broadcast, even a null intent. From API 26
     * onward a null stored notificationManager silently skips the cancel.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.getStringExtra("action") == "unlocklock") {
            intent?.getStringExtra("lock")?.let { unlocklock(it) }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val notificationManager = SoularCustomClass2.mContext!!.getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(99)
        } else {
            SoularCustomClass2.notificationManager?.cancel(99)
        }
    }

    /**
     * Runs synchronously up to bleConnect; everything after the connection happens in callbacks.
     * The lock argument is matched against deviceIds ignoring case, but compared exactly against
     * the suffix of the scan-result preference name.
     */
    fun unlocklock(lock: String) {
        val sharedPreferences: SharedPreferences =
            SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Debug notifications reuse id 23, so each replaces the last. Error notifications use the
        // current time truncated to Int as their id, so they stack.
        if (sharedPreferences.getBoolean("com.gallanor.danalockde.debugOn", false)) {
            sendnotification("LocationTrackingService", "unlocklock()", true,23)
        }
        val gson = Gson()
        val userkeys = sharedPreferences.getString("com.gallanor.danalockde.userkeys", "")!!
        val keys: MutableList<DLKey> = mutableListOf()
        var mAllDevices_MacAddress: HashMap<String, String?> = hashMapOf()
        // When no encrypted keys are stored, everything is skipped and the else branch posts the
        // userkeys.isEmpty notification.
        if (userkeys.isNotEmpty()) {
            // the decryption key is derived from the dana_blue resource
            val danablue = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
            // Reverses the resource string and drops its first five characters. The next line puts
            // the first five characters of that result, reversed, in front of the rest. sendlog
            // and sendpushevent repeat this derivation exactly, so changing it in one place alone
            // breaks decryption in the others.
            val trimmed = danablue.reversed().toString().removeRange(0, 5).toString()
            val base = trimmed.removeRange(5, trimmed.length).reversed().toString() + trimmed.removeRange(0, 5)
            // decryptString checks the MAC before decrypting and throws on a mismatch; nothing
            // here catches that, so the exception leaves onReceive.
            val dana = AesCbcWithIntegrity.keys("LnzPr${base}").let {
                AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(userkeys),
                    it
                )
            }
            val blelocks: MutableList<DLKey> = mutableListOf()
            // The two key formats are read independently. A missing "PLCIRS" or "keys" array only
            // prints its JSONException, so a payload holding just one format still yields keys.
            try {
                blelocks.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(dana).getJSONArray("PLCIRS")))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            try {
                blelocks.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(dana).getJSONArray("keys")))
            }
            catch (e: JSONException) {
                e.printStackTrace()
            }
            // Keys whose deviceId equals BLOCKEDLOCK, in any letter case, are left out before
            // matching.
            blelocks.forEach { mDLKey ->
                if (mDLKey.deviceId.toUpperCase(Locale.getDefault()) != "BLOCKEDLOCK") {
                    keys.add(mDLKey)
                }
            }

            // The stored map from deviceId to BLE password must be present; if the preference is
            // empty, the unlock stops here before any key lookup.
            var userkeysmacstring = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "")!!
            if (userkeysmacstring.isNotEmpty()) {
                val type_mAllDevices_MacAddress =
                    object : TypeToken<HashMap<String?, String?>?>() {}.type
                mAllDevices_MacAddress = gson.fromJson(
                    userkeysmacstring,
                    type_mAllDevices_MacAddress
                )
            }
            else
            {
                sendnotification("unlocklock()", "error deserialize mAllDevices_MacAddress", true,
                    System.currentTimeMillis().toInt())
                return
            }

            var key: DLKey? = null;

            // Loops over every key without breaking, so with duplicate deviceIds the last match
            // wins. For example, lock "ab12" matches deviceId "AB12".
            keys.forEach { mDLKey ->
                if (mDLKey.deviceId.toUpperCase(Locale.getDefault()) == lock?.toUpperCase(Locale.getDefault())) {
                    key = mDLKey
                }
            }
            if (key == null) {
                sendnotification("unlocklock()", "Key == null", true, System.currentTimeMillis().toInt())
                return
            }

            val dlDevice_temp = DLDevice.getDevice(key)

            if (dlDevice_temp == null) {
                sendnotification("unlocklock()", "dlDevice_temp == null", true, System.currentTimeMillis().toInt())
                return
            }

            var scanresult : ScanResult? = null
            val allEntries: Map<String, *> = sharedPreferences.all
            // The loop variable key shadows the outer DLKey and holds the preference name here.
            // Cached scan results are stored as JSON under names ending in the lock id. The prefix
            // and any double quotes are stripped before the exact comparison with lock. A parse
            // failure only notifies and leaves scanresult null, which the next check turns into an
            // early return.
            for ((key, value) in allEntries) {
                if (key.contains("ScanResult_")) {
                    if (key.replace("com.gallanor.danalockde.ScanResult_", "").replace("\"", "") == lock) {
                        val type_ScanResult = object : TypeToken<ScanResult?>() {}.type
                        try {
                                scanresult = gson.fromJson(value.toString(), type_ScanResult)
                        } catch (e: Exception) {
                            print("Exception while parsing scan result $e")
                            sendnotification("unlocklock()", "Exception while parsing scan result",
                                true, System.currentTimeMillis().toInt()
                            )
                        }
                    }
                }
            }
            if (scanresult == null)
            {
                sendnotification("unlocklock()", "result == null", true,
                    System.currentTimeMillis().toInt())
                return
            }

            var mDLBleScanData: DLBleScanData? = null

            // parseData takes the raw advertisement bytes and the device from the cached result. A
            // missing scan record leaves mDLBleScanData null, which aborts.
            if (scanresult?.scanRecord != null) {
                mDLBleScanData = DLBleScanData.parseData((scanresult as ScanResult).scanRecord!!.bytes, (scanresult as ScanResult).device)
            }

            if (mDLBleScanData == null)
            {
                sendnotification("unlocklock()", "mDLBleScanData == null", true, System.currentTimeMillis().toInt())
                return
            }

            // The password map is queried with the upper-cased deviceId. A missing entry yields
            // null, which is passed on unchanged.
            val blePassword: String? = mAllDevices_MacAddress[key!!.deviceId.toUpperCase(Locale.getDefault())]

            // touch gets the parsed scan data, the fixed value -70 and the password before any
            // connection is attempted.
            dlDevice_temp.touch(mDLBleScanData, -70, blePassword)

            // A null adapter and a disabled adapter both abort, with the same notification text.
            if (SoularCustomClass2.mBluetoothAdapter == null)
            {
                sendnotification("unlocklock()", "mBluetoothAdapter == null", true, System.currentTimeMillis().toInt())
                return
            }

            if (SoularCustomClass2.mBluetoothAdapter != null && !SoularCustomClass2.mBluetoothAdapter!!.isEnabled) {
                sendnotification("unlocklock()", "mBluetoothAdapter == null", true, System.currentTimeMillis().toInt())
                return
            }

            // A set busy flag means another connection attempt is running, so this request is
            // dropped with a notification. Otherwise the flag is claimed before connecting.
            if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
                sendnotification("unlocklock()", "Service Busy. App is still trying to connect to a lock", true, System.currentTimeMillis().toInt())
                return
            }
            SoularCustomClass2.bluetoothLeEkeyService_busy = true
            val mService = SoularCustomClass2.bleService
            // Connects using the device MAC and the key type, and the outcome arrives in callback.
            // If bleService is null, the safe call skips the connection with no notification.
            mService?.bleConnect(
                dlDevice_temp.macAddress,
                key!!.type,
                2,
                object : BluetoothLeEkeyService.BLEConnectContinuation {
                    override fun callback(status: BluetoothLeEkeyService.BleStatus?) {
                        // Any status other than Connected, compared by identity, leads to a
                        // disconnect and a notification naming the status.
                        if (status !== BluetoothLeEkeyService.BleStatus.Connected) {
                            mService?.bleDisconnect()
                            sendnotification("unlocklock()", "could not connect $status", true, System.currentTimeMillis().toInt())
                        } else {
                            // Only LockableDevice models get an unlock call; for any other device
                            // type nothing further happens here.
                            if (dlDevice_temp is LockableDevice) {
                                // The unlock callback disconnects first, whatever the result, and
                                // only then reports.
                                dlDevice_temp.unlock { status2 ->
                                    mService?.bleDisconnect()
                                    if (status2 !== DanaDevice.Status.OKAY) {
                                        sendnotification("unlocklock()", "unlock failed, $status2", true, System.currentTimeMillis().toInt())
                                    } else {
                                        // On success it posts a sound-bearing notification without
                                        // a timestamp, built from two string resources around the
                                        // key alias, then logs the activity and pushes the event.
                                        sendnotification(SoularCustomClass2.mContext!!.getString(R.string.autounlock),
                                            SoularCustomClass2.mContext!!.getString(R.string.autounlocksuccess1) + " " + key!!.alias + " " + SoularCustomClass2.mContext!!.getString(R.string.autounlocksuccess2), false, System.currentTimeMillis().toInt())
                                        // Passes event id 3, 100 as the fallback battery level,
                                        // zero counters, and the current time in whole seconds
                                        // truncated to Int.
                                        sendlog(key!!.deviceId.toUpperCase(Locale.getDefault()), 3, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                                        sendpushevent(key!!.deviceId.toUpperCase(Locale.getDefault()), key!!.alias, "UNLOCK")
                                    }
                                }
                            }
                        }
                    }
                })
        } else {
            sendnotification("unlocklock()", "userkeys.isEmpty", true, System.currentTimeMillis().toInt())
        }
    }

    /**
     * When withTime is set, the current time as HH:mm:ss is appended after a comma. Posting again
     * with the same notificationId replaces the earlier notification.
     */
    fun sendnotification(title: String, text: String, withTime: Boolean, notificationId: Int) {
        var text = text
        //Get current date
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
        val dateString: String = simpleDateFormat.format(Date())

        if (withTime)
            text += ", $dateString"
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Before API 26 the builder sets sound and accent colour directly, and the manager comes
        // from the application context. From O onward the "com.gallanor.danalockde.news" channel
        // governs sound and importance, so that channel must already exist, and a null stored
        // manager drops the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val channel = Notification.Builder(SoularCustomClass2.mContext!!)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                .setColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))
                .setSound(soundUri)
                .build()
            var mNotificationManager = SoularCustomClass2.mContext!!.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(notificationId, channel)
        } else {
            val channel =
                Notification.Builder(SoularCustomClass2.mContext!!, "com.gallanor.danalockde.news")
                    .setContentTitle(title)
                    .setContentText(text).setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setChannelId("com.gallanor.danalockde.news").build()
            SoularCustomClass2.notificationManager?.notify(notificationId, channel)
        }
    }

    /**
     * Sends nothing, silently, unless both a username and an encrypted token are stored.
     */
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int,
                unlatchcount: Int, locktime: Int) {
        val sharedPreferences: SharedPreferences =
            SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.isNotEmpty()) {
            val usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")!!
            if (usertoken.isNotEmpty()) {
                // the decryption key is derived from the dana_blue resource
                val danablue = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
                val trimmed = danablue.reversed().toString().removeRange(0, 5).toString()
                val base = trimmed.removeRange(5, trimmed.length).reversed().toString() + trimmed.removeRange(0, 5)
                val token = AesCbcWithIntegrity.keys("LnzPr${base}").let {
                    AesCbcWithIntegrity.decryptString(
                        AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                        it
                    )
                }

                // Battery level comes first from the in-memory map on MainActivity. On a miss, the
                // persisted string map is copied into that map, each value converted with toInt (a
                // non-numeric value throws NumberFormatException), and the lookup is retried. The
                // batterylevel argument is used only when both lookups miss, as with the 100
                // passed from unlocklock.
                var batlevel: Int? = MainActivity.mAllDevices_BatteryLevel.get(mac.toUpperCase(Locale.getDefault()))
                if (batlevel == null)
                {
                    val gson = Gson()
                    val sharedPreferences: SharedPreferences = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

                    var mAllDevices_BatteryLevel: HashMap<String, String> = hashMapOf()
                    val userkeysbatteryleveljson = sharedPreferences.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")
                    if (userkeysbatteryleveljson!!.isNotEmpty()) {
                        val type_mAllDevices_BatteryLevel = object : TypeToken<HashMap<String, String>>() {}.type
                        mAllDevices_BatteryLevel = gson.fromJson(userkeysbatteryleveljson, type_mAllDevices_BatteryLevel)

                    }
                    for ((macaddr, batlev) in mAllDevices_BatteryLevel) {
                        MainActivity.mAllDevices_BatteryLevel.set(macaddr, batlev.toInt())
                    }

                    batlevel = MainActivity.mAllDevices_BatteryLevel.get(mac.toUpperCase(Locale.getDefault()))
                    if (batlevel == null)
                    {
                        batlevel = batterylevel
                    }
                }

                // The body takes the shape {"log": {"mac": ..., "eventid": ..., "batterylevel":
                // ..., ...}}, with the resolved batlevel rather than the raw argument.
                val seven = mapOf(
                    "log" to mapOf(
                        "mac" to mac,
                        "eventid" to eventid,
                        "batterylevel" to batlevel,
                        "errorcount" to errorcount,
                        "latchcount" to latchcount,
                        "unlatchcount" to unlatchcount,
                        "locktime" to locktime
                    )
                )

                val logactivitiesjson = JSONObject(seven)

                val body: RequestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    logactivitiesjson.toString()
                )

                // mac goes straight into the URL path, and unlocklock passes it upper-cased. The
                // decrypted token is sent as a Bearer Authorization header.
                val url: String = danaserver + "/ekey/v3/devices/" + mac + "/activities"

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + token)
                    .build()

                // enqueue runs the call on OkHttp's dispatcher thread. Failures are ignored, and
                // the response body is read only so that it is consumed and closed.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        response?.body()?.string()?.let {
                        }
                    }
                })
            }
        }
    }

    /**
     * Uses the same guards and token decryption as sendlog, but the token travels inside the JSON
     * body and no Authorization header is set.
     */
    fun sendpushevent(lock: String, lockname: String, event: String) {
        val sharedPreferences: SharedPreferences =
            SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.isNotEmpty()) {
            val usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")!!
            if (usertoken.isNotEmpty()) {
                // the decryption key is derived from the dana_blue resource
                val danablue = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
                val trimmed = danablue.reversed().toString().removeRange(0, 5).toString()
                val base = trimmed.removeRange(5, trimmed.length).reversed().toString() + trimmed.removeRange(0, 5)
                val token = AesCbcWithIntegrity.keys("LnzPr${base}").let {
                    AesCbcWithIntegrity.decryptString(
                        AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                        it
                    )
                }
                // Dots in the username become %2E and the result is upper-cased; for example "a.b"
                // becomes "A%2EB".
                val username1 = username.replace(".", "%2E").toUpperCase(Locale.getDefault())
                val se = mapOf("username" to username1, "token" to token, "lock" to lock, "lockname" to lockname, "event" to event)

                val pushjson = JSONObject(se)
                val body: RequestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    pushjson.toString()
                )
                // "sendpushevent" is appended directly to whatever firebaseserver holds, with no
                // separator added.
                val url: String = firebaseserver + "sendpushevent"

                val client = OkHttpClient()

                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                // Fire-and-forget like sendlog: no retry, and no notification on failure.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        response?.body()?.string()?.let {
                        }
                    }
                })
            }
        }
    }
}
