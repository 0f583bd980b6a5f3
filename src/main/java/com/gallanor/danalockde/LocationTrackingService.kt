/*
 * Runs a foreground service that, on the first location fix after it starts, tries to auto-unlock
 * one lock over Bluetooth LE and then stops itself after a delay. onStartCommand stores the target
 * lock id in the companion field, onCreate registers for BLE disconnect broadcasts and requests
 * network and GPS updates, and onLocationChanged then starts unlocklock once. unlocklock decrypts
 * the stored user keys and finds this lock's key, its stored password and its cached scan result.
 * It then touches and connects to the device and either unlocks it or, for locks listed in
 * currentAUlocks_ttu, posts a tap-to-unlock notification instead. The disconnect receiver reruns
 * unlocklock every two seconds until an unlock callback has arrived, within a timeout read from
 * preferences. A successful unlock is also reported to two HTTP endpoints.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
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
 * The class is its own LocationListener, so this instance is what requestLocationUpdates and
 * removeUpdates receive; the provider and status callbacks are left empty.
 */
class LocationTrackingService : Service(), LocationListener {
    var locationManager: LocationManager? = null
    /**
     * Minimum time between updates in milliseconds, passed with DISTANCE (one metre) to both
     * location providers.
     */
    val INTERVAL: Long = 1000
    val DISTANCE = 1.toFloat()
    /**
     * One-shot gate set on the first location fix, so unlocklock is started by location only once
     * per instance; it is reset only in onDestroy.
     */
    var unlockcalled = false
    /**
     * Set when an attempt reaches its end, meaning tap-to-unlock was chosen or the unlock result
     * arrived; the disconnect receiver reads it to choose between retrying and stopping.
     */
    var unlocklockgotcallback = false
    /**
     * Start time in milliseconds, truncated to Int. Elapsed time is currtime - timeServiceStarted
     * with both sides truncated the same way, so the wrapping Int subtraction still gives the true
     * difference while it stays below 2^31 ms, about 24.8 days.
     */
    var timeServiceStarted = System.currentTimeMillis().toInt()


    companion object {
        // Uppercased id of the lock to auto-unlock, taken from the start intent. It lives in the
        // companion, so it outlives any one instance, and it is also copied into the tap-to-unlock
        // action intent. When it is null, unlocklock and sendtaptounlocknotification stop the
        // service.
        var currentAUlockinLocationTrackingService: String? = null
    }
    val TAG = "LocationTrackingService"



    /**
     * Listens for action_ble_disconnected through LocalBroadcastManager; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as 0, which falls into the first group of statuses below.
            val disconnectedStatus = intent.getIntExtra("extra_disconnected_status", 0)
            // for these statuses the attempt ends once the unlock callback has arrived, otherwise retry
            if (disconnectedStatus == 0 || disconnectedStatus == 14 || disconnectedStatus == 19) {
                // Before the unlock callback has arrived, the whole unlocklock sequence is rerun
                // after 2000 ms. After it has arrived, this disconnect ends a finished attempt, so
                // the service is stopped.
                if (unlocklockgotcallback == false) {
                    Handler().postDelayed({
                        unlocklock()
                    }, 2000)
                }else {
                    notificationafterdisconnect(disconnectedStatus);
                    stopthisservice()
                }
            } else {
                // Any other status reruns the attempt whatever unlocklockgotcallback holds. Each
                // rerun still passes the timeout check at the top of unlocklock.
                Handler().postDelayed({
                    unlocklock()
                }, 2000)

            }
        }
    }

    /**
     * Runs for each start request and for sticky restarts. It only records the start time and the
     * target lock; the unlock itself waits for a location fix.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // get lock mac

        timeServiceStarted = System.currentTimeMillis().toInt()

        // On a sticky restart the intent can be null, so the safe calls leave the lock null and
        // the next unlocklock stops the service. A new start naming another lock replaces the
        // target for the running instance and restarts the timeout clock.
        currentAUlockinLocationTrackingService = intent?.getStringExtra("lock")?.toUpperCase()



            // Ask the system to recreate the service if it gets killed
        return Service.START_STICKY
    }
    /**
     * Creates the low-importance channel for the ongoing progress notification. The platform
     * accepts an existing channel id and only updates that channel, so repeat calls on later
     * onCreate runs are accepted.
     */
    @RequiresApi(26)
    private fun createNotificationChannel(): String {

        val NOTIFICATION_CHANNEL_ID = "com.gallanor.danalockde.auinprogress"
        val channelName = "Auto-Unlock Progress Indicator"
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return NOTIFICATION_CHANNEL_ID
    }
    /**
     * Puts the service in the foreground under notification id 101 with a minimum-priority ongoing
     * notice. A channel is created only on API 26 and up, and onCreate calls this method only from
     * API 26 upward.
     */
    private fun startForeground() {

        var channelid  = ""

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelid = createNotificationChannel()
        }

        startForeground(101,
                NotificationCompat.Builder(this, channelid).setOngoing(true)
                        .setSmallIcon(R.drawable.autounlock_ingrogress)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)

                        .setContentTitle("Auto-Unlock in Progress..")
                        .build())
    }
    /**
     * Runs once per instance, before the first onStartCommand. The disconnect receiver is
     * registered before location updates begin, so it is in place before any attempt can start.
     */
    override fun onCreate() {
        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        // The debugOn flag in myprefs turns on the diagnostic notifications used throughout this
        // class.
        if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false))  {
            sendnotification("LocationTrackingService", "onCreate()", true, System.currentTimeMillis().toInt());
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))


        //turn on Foreground
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground()
        }


        if (locationManager == null) {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
        // The two providers are requested in separate try blocks, so a missing permission or an
        // absent provider for one does not block the other. Every fix from either provider goes to
        // onLocationChanged.
        try {
            locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER
                    , INTERVAL
                    , DISTANCE
                    , this
            )
        } catch (ex: SecurityException) {
            // Failures are posted as notifications whether or not debugOn is set.
            Log.e(TAG, "Fail to request location update", ex)
            sendnotification("Fail to request location update",ex.toString(), true, System.currentTimeMillis().toInt())
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, "Network provider does not exist", ex)
            sendnotification("Network provider does not exist",ex.toString(), true, System.currentTimeMillis().toInt())
        }
        try {
            locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER
                    , INTERVAL
                    , DISTANCE
                    , this
            )
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
            sendnotification("Fail to request location update2",ex.toString(), true, System.currentTimeMillis().toInt())
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, "GPS provider does not exist", ex)
            sendnotification("Network provider does not exist2",ex.toString(), true, System.currentTimeMillis().toInt())
        }
    }

    /**
     * Resets the one-shot gate, detaches from the location providers and drops the foreground
     * notification. The companion lock id is left unchanged.
     */
    override fun onDestroy() {
        super.onDestroy()
        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false))  {
            sendnotification("LocationTrackingService", "onDestroy()", true, System.currentTimeMillis().toInt());
        }
        unlockcalled = false
        if (locationManager != null) {
            try {
                // Any exception here is logged and swallowed, so the receiver below is still
                // unregistered.
                locationManager?.removeUpdates(this)
            } catch (ex: Exception) {
                Log.w(TAG, "Failed to remove location listeners, Exception: $ex")
            }
        }

        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }
    /**
     * Binding is not supported; the service only works through start requests.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * Each fix first checks the timeout and then, only once, starts the unlock attempt; the
     * location itself is never read. With the default 20 * 60 * 1000 = 1,200,000 ms, a fix that
     * arrives 1,200,000 ms or more after the start stops the service instead.
     */
    override fun onLocationChanged(location: Location?) {


        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        val currtime = System.currentTimeMillis().toInt();
        val timeout = prefs.getInt("com.gallanor.danalockde.AU_timeout", 20 * 60 * 1000);
        if (currtime - timeServiceStarted >= timeout) {
            val prefs = this.getSharedPreferences(
                    "myprefs", Context.MODE_PRIVATE)
            if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false))  {
                sendnotification("LocationTrackingService", "Service stopped. Timeout reached.", true, System.currentTimeMillis().toInt());
            }
            stopthisservice()
            return
        }

        // Clears the callback flag before the first attempt, so the disconnect receiver keeps
        // retrying until this attempt produces its result.
        if (!unlockcalled) {
            unlockcalled = true;
            unlocklockgotcallback = false
            unlocklock()
        }

    }
    override fun onProviderDisabled(provider: String?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }


    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * Defers stopSelf by 6000 ms, so work posted in that window still runs. Each call posts its
     * own delayed stop, and the no-argument Handler posts to the calling thread's Looper.
     */
    fun stopthisservice() {
        Handler().postDelayed({
            stopSelf()
        }, 6000)
    }

    /**
     * Debug-only notice that appends the numeric disconnect status to its text.
     */
    fun notificationafterdisconnect(disconnectedStatus : Int) {
        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false)) {
            sendnotification("unlocklock()", "Successfully disconnected " +disconnectedStatus, true, System.currentTimeMillis().toInt())
        }
    }

    /**
     * Runs one complete auto-unlock attempt and is reentered by the disconnect receiver for each
     * retry. Every failed check posts a notification, schedules the delayed stop and returns.
     */
    fun unlocklock() {

        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false)) {
            // Uses the fixed id 23, so the debug notice from each retry replaces the previous one
            // instead of adding another.
            sendnotification("LocationTrackingService", "unlocklock()", true, 23);
        }



        val currtime = System.currentTimeMillis().toInt();
        val timeout = prefs.getInt("com.gallanor.danalockde.AU_timeout", 20 * 60 * 1000);
        // Same timeout rule as onLocationChanged. It is needed here because retries come from the
        // disconnect receiver, not from location fixes.
        if (currtime - timeServiceStarted >= timeout) {
            if (prefs.getBoolean("com.gallanor.danalockde.debugOn", false))  {
                sendnotification("LocationTrackingService", "Service stopped. Timeout reached.", true, System.currentTimeMillis().toInt());
            }
            stopthisservice()
            return
        }

        if (currentAUlockinLocationTrackingService == null) {
            sendnotification("unlocklock()","currentAUlockinLocationTrackingService == null",true, System.currentTimeMillis().toInt());
            stopthisservice();
            return
        }

        val lock = currentAUlockinLocationTrackingService

        val GSON2 = Gson()

        var userkeys = prefs.getString("com.gallanor.danalockde.userkeys", "");

        var Keys_final = ArrayList<DLKey>()


        var AllDevices_MacAddress = HashMap<String,String>()


        // The userkeys preference holds an encrypted JSON document of keys; without it no lock can
        // be found.
        if (userkeys.isNotEmpty()) {
            // Derives the decryption password by reversing and slicing the dana_blue string
            // resource and putting a fixed prefix in front. The same steps appear in
            // sendtaptounlocknotification, sendlog and sendpushevent and must stay identical in
            // all four. The resource needs at least ten characters, or removeRange throws
            // IndexOutOfBoundsException.
            var decryptionkeytest = resources.getString(R.string.dana_blue)
            var dan_decr1 = decryptionkeytest.reversed().toString()
            dan_decr1 = dan_decr1.removeRange(0, 5)
            var dan_decr2 = dan_decr1.removeRange(0, 5)
            var dan_decr3 = dan_decr1.removeRange(5, dan_decr1.length)
            var decryptionkey1 = "LnzPr"
            dan_decr3 = dan_decr3.reversed().toString();
            var decryptionkey2 = decryptionkey1 + dan_decr3 + dan_decr2;
            // AesCbcWithIntegrity derives the key pair from that password, CipherTextIvMac parses
            // the stored text form, and decryptString returns the plaintext JSON.
            var keys = AesCbcWithIntegrity.keys(decryptionkey2);
            var cipherText = AesCbcWithIntegrity.CipherTextIvMac(userkeys)
            var decryptedString = AesCbcWithIntegrity.decryptString(cipherText, keys)
            var arrayList2Devices = ArrayList<DLKey>()
            // The document can hold DLV2Key entries under PLCIRS, DLV3Key entries under keys, or
            // both. A missing or malformed array is printed and skipped, so the other list still
            // loads.
            try {
                arrayList2Devices.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(decryptedString).getJSONArray("PLCIRS")));
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            try {
                arrayList2Devices.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(decryptedString).getJSONArray("keys")));
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            // Entries whose deviceId is BLOCKEDLOCK, in any letter case, are dropped before the
            // lookup.
            var unblocked_arrayList2Devices = arrayList2Devices.filter { it.deviceId.toUpperCase() != "BLOCKEDLOCK" }
            for (device in unblocked_arrayList2Devices) {
                Keys_final.add(device)
            }


            // JSON map of lock passwords, looked up further down by the uppercased device id. If
            // it is absent, the attempt ends in the else branch near the bottom.
            var AllDevices_MacAddress_Json = prefs.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "");
            if (AllDevices_MacAddress_Json.isNotEmpty()) {
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                AllDevices_MacAddress = GSON2.fromJson(AllDevices_MacAddress_Json, type)


                var Key: DLKey? = null

                // Matching ignores case. With duplicate ids the last matching key in the list
                // wins, because the loop does not break.
                for (k in Keys_final) {
                    if (k.deviceId.toUpperCase() == lock?.toUpperCase()) {
                        Key = k
                    }
                }


                if (Key == null) {
                    sendnotification("unlocklock()","Key == null",true, System.currentTimeMillis().toInt());
                    stopthisservice();
                    return

                }

                // Builds the device model from the key; if none can be built, the attempt stops.
                val dlDevice_temp = DLDevice.getDevice(Key)
                if (dlDevice_temp == null ) {
                    sendnotification("unlocklock()","dlDevice_temp == null",true, System.currentTimeMillis().toInt());
                    stopthisservice();
                    return
                }


                // do touch
                val allpreferences = prefs.all;

                // The cached scan result is searched for among all preference entries whose key
                // contains ScanResult_.
                var mScanResult_temp : ScanResult? = null;
                for (p in allpreferences.entries) {
                    if (p.key.contains("ScanResult_")) {
                        // Strips the full prefix and any quote marks, then compares exactly with
                        // the uppercased lock id, so the stored address must be uppercase too. For
                        // example, the key com.gallanor.danalockde.ScanResult_"AA:BB" yields
                        // AA:BB. The last matching entry wins, and a parse failure keeps any
                        // earlier value and is only reported.
                        var lockaddress = p.key.replace("com.gallanor.danalockde.ScanResult_", "").replace(
                                "\"", "");
                        if (lockaddress == lock) {
                            val gson = Gson()
                            val json = p.value.toString()
                            val type = object : TypeToken<ScanResult>() {}.type
                            try {
                                mScanResult_temp  = gson.fromJson(json, type)
                            } catch (e : Exception) {
                                print("Exception while parsing scan result " + e);
                                sendnotification("unlocklock()","Exception while parsing scan result",true, System.currentTimeMillis().toInt());
                            }
                        }
                    }

                }


                if (mScanResult_temp == null) {
                    sendnotification("unlocklock()","result == null",true, System.currentTimeMillis().toInt());
                    stopthisservice();
                    return

                }
                var mDLBleScanData_temp : DLBleScanData? = null
                // The raw advertisement bytes and the BluetoothDevice from the cached ScanResult
                // are parsed into scan data. A missing scan record leaves it null, which ends the
                // attempt.
                if (mScanResult_temp?.scanRecord != null) {
                    mDLBleScanData_temp = DLBleScanData.parseData(mScanResult_temp?.scanRecord!!.bytes, mScanResult_temp?.device)
               }
                if (mDLBleScanData_temp == null) {
                    sendnotification("unlocklock()","mDLBleScanData == null",true, System.currentTimeMillis().toInt());
                    stopthisservice();
                    return
                }
                // The password comes from the map and is null if the map has no entry for this id.
                // touch receives the scan data, -70 and the password, and it is called before
                // connecting.
                val lockpassword = AllDevices_MacAddress.get(Key.deviceId.toUpperCase())
                dlDevice_temp?.touch(mDLBleScanData_temp, -70, lockpassword)



                // The Bluetooth adapter, the BLE service and the busy flag are shared through
                // SoularCustomClass2. A missing or disabled adapter ends the attempt.
                if (SoularCustomClass2.mBluetoothAdapter == null) {
                    sendnotification("unlocklock()","mBluetoothAdapter == null",true, System.currentTimeMillis().toInt());
                    stopthisservice();
                    return
                }
                var mBluetoothAdapter = SoularCustomClass2.mBluetoothAdapter
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled) {
                        sendnotification("unlocklock()","mBluetoothAdapter == null",true, System.currentTimeMillis().toInt());
                        stopthisservice();
                        return
                    }
                }



                // TRY TO CONNECT
                if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
                    var title = getString(R.string.autounlock)
                    var message = getString(R.string.connectservicebusy)
                    sendnotification(title, message, true, System.currentTimeMillis().toInt());
                    stopthisservice()
                    return

                }
                // Claims the shared BLE service before connecting. While the flag is already set,
                // the check above posts the busy message and stops this service instead of
                // waiting.
                SoularCustomClass2.bluetoothLeEkeyService_busy = true
                val mBluetoothLeEkeyService_temp = SoularCustomClass2.bleService
                // If the shared bleService is null, this attempt posts nothing and schedules no
                // stop. The service then stays until a later location fix finds the timeout
                // reached.
                if (mBluetoothLeEkeyService_temp != null) {

                    val keyType = Key.getType()




                    // Make device connect
                    mBluetoothLeEkeyService_temp?.bleConnect(dlDevice_temp!!.getMacAddress(), keyType, 2, object : BluetoothLeEkeyService.BLEConnectContinuation {
                        // Runs when the connect attempt resolves; only the Connected status leads
                        // on to unlocking or to the prompt.
                        override fun callback(status: BluetoothLeEkeyService.BleStatus) {
                            if ((status == BluetoothLeEkeyService.BleStatus.Connected)) {
                                // now connected

                                var already_added_to_list = false
                                val prefs = getSharedPreferences(
                                        "myprefs", Context.MODE_PRIVATE)
                                val StringSet_empty: Set<String> = HashSet<String>()
                                // Locks listed in currentAUlocks_ttu get a tap-to-unlock prompt
                                // instead of an automatic unlock. The id comparison is exact and
                                // case-sensitive.
                                var currentAUlocks_ttu = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_ttu", StringSet_empty)
                                if (currentAUlocks_ttu.isEmpty()) {
                                    currentAUlocks_ttu = StringSet_empty

                                }
                                for (cL_ttu in currentAUlocks_ttu) {
                                    if (cL_ttu == currentAUlockinLocationTrackingService) {
                                        already_added_to_list = true
                                    }
                                }



                                // The connection is dropped at once and the flag is set, so the
                                // disconnect that follows with status 0, 14 or 19 stops the
                                // service instead of retrying. The user then unlocks through the
                                // notification action.
                                if (already_added_to_list == true) {
                                    // CONNECTED, BUT NOT AUTO UNLOCK
                                    mBluetoothLeEkeyService_temp?.bleDisconnect()
                                    unlocklockgotcallback = true
                                    sendtaptounlocknotification()
                                } else {
                                    // Only LockableDevice models can unlock. For other device
                                    // types nothing further happens in this branch.
                                    if (dlDevice_temp is LockableDevice) {
                                        var lockableDevice_temp = dlDevice_temp as LockableDevice
                                        lockableDevice_temp?.unlock(object : DanaDevice.Continuation {

                                            override fun run(unlockStatus: DanaDevice.Status) {
                                                // Disconnects and sets the flag for every result, so
                                                // the next disconnect with status 0, 14 or 19 ends
                                                // the service whether the unlock worked or not.
                                                mBluetoothLeEkeyService_temp?.bleDisconnect()
                                                unlocklockgotcallback = true;
                                                // A failure is shown with the status and the time.
                                                // On success it posts the localized message built
                                                // around the key alias, logs event 3 with battery
                                                // 100, zero counts and the current Unix time in
                                                // seconds, and sends an UNLOCK push event.
                                                if (unlockStatus != DanaDevice.Status.OKAY) {
                                                    var title = getString(R.string.autounlock)
                                                    sendnotification(title,"unlock failed, " + unlockStatus, true, System.currentTimeMillis().toInt());
                                                } else {
                                                    // SUCCESS
                                                    var title = getString(R.string.autounlock)
                                                    var message = getString(R.string.autounlocksuccess1) + " " + Key.alias + " " + getString(R.string.autounlocksuccess2)
                                                    sendnotification(title, message, false, System.currentTimeMillis().toInt());
                                                    sendlog(Key.deviceId.toUpperCase(), 3,100,0,0,0, (System.currentTimeMillis() / 1000).toInt());
                                                    sendpushevent(Key.deviceId.toUpperCase(),Key.alias,"UNLOCK")
                                                }
                                            }
                                        })
                                    }
                                }
                            } else {
                                // not Connected
                                mBluetoothLeEkeyService_temp?.bleDisconnect()
                                // Disconnects, reports the status and schedules the stop; the
                                // return only leaves this callback.
                                sendnotification("unlocklock()","could not connect " + status,true, System.currentTimeMillis().toInt());
                                stopthisservice();
                                return
                            }
                        }
                    })

                }
            } else  {
                // Reached when no password map is stored in preferences.
                sendnotification("unlocklock()","error deserialize mAllDevices_MacAddress",true, System.currentTimeMillis().toInt());
                stopthisservice();
                return
            }
        } else {
            sendnotification("unlocklock()","userkeys.isEmpty",true, System.currentTimeMillis().toInt());
            stopthisservice()
            return
        }
    }

    /**
     * Repeats the key decryption and lookup of unlocklock only to get the alias for the prompt,
     * then posts the notification that carries the unlock action.
     */
    fun sendtaptounlocknotification() {
        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)

        if (currentAUlockinLocationTrackingService == null) {
            sendnotification("unlocklock()","currentAUlockinLocationTrackingService == null",true, System.currentTimeMillis().toInt());
            stopthisservice();
            return
        }

        val lock = currentAUlockinLocationTrackingService

        val GSON2 = Gson()

        var userkeys = prefs.getString("com.gallanor.danalockde.userkeys", "");

        var Keys_final = ArrayList<DLKey>()


        var AllDevices_MacAddress = HashMap<String,String>()




        if (userkeys.isNotEmpty()) {
            var decryptionkeytest = resources.getString(R.string.dana_blue)
            var dan_decr1 = decryptionkeytest.reversed().toString()
            dan_decr1 = dan_decr1.removeRange(0, 5)
            var dan_decr2 = dan_decr1.removeRange(0, 5)
            var dan_decr3 = dan_decr1.removeRange(5, dan_decr1.length)
            var decryptionkey1 = "LnzPr"
            dan_decr3 = dan_decr3.reversed().toString();
            var decryptionkey2 = decryptionkey1 + dan_decr3 + dan_decr2;
            var keys = AesCbcWithIntegrity.keys(decryptionkey2);
            var cipherText = AesCbcWithIntegrity.CipherTextIvMac(userkeys)
            var decryptedString = AesCbcWithIntegrity.decryptString(cipherText, keys)
            var arrayList2Devices = ArrayList<DLKey>()
            try {
                arrayList2Devices.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(decryptedString).getJSONArray("PLCIRS")));
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            try {
                arrayList2Devices.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(decryptedString).getJSONArray("keys")));
            } catch (e: JSONException) {
                e.printStackTrace();
            }
            var unblocked_arrayList2Devices = arrayList2Devices.filter { it.deviceId.toUpperCase() != "BLOCKEDLOCK" }
            for (device in unblocked_arrayList2Devices) {
                Keys_final.add(device)
            }



            var Key: DLKey? = null

            // Same case-insensitive, last-match-wins lookup as in unlocklock.
            for (k in Keys_final) {
                if (k.deviceId.toUpperCase() == lock?.toUpperCase()) {
                    Key = k
                }
            }


            if (Key == null) {
                sendnotification("unlocklock()","Key == null",true, System.currentTimeMillis().toInt());
                stopthisservice()
                return
            }

            var title = getString(R.string.autounlock)
            var message = getString(R.string.taptounlockstring1) + " " + Key.alias + " " + getString(R.string.taptounlockstring2)
            // Posted under the fixed id 99 without the time suffix. This method schedules no stop
            // itself; the disconnect receiver does that once unlocklockgotcallback is set.
            sendnotification_withaction(title, message,  false);

        } else {
            sendnotification("unlocklock()","userkeys.isEmpty",true, System.currentTimeMillis().toInt());
            stopthisservice()
            return

        }








    }

    /**
     * Builds a notification whose action sends a broadcast to ActionReceiver with action
     * unlocklock and the current lock id. The fixed notification id 99 means a newer prompt
     * replaces an older one.
     */
    fun sendnotification_withaction(Title: String, Text: String, TIME: Boolean) {
        var mContext = this


        var currentDateTimeString = SimpleDateFormat("HH:mm:ss").format(Date())


        var MESSAGE_ = Text

        if (TIME == true) {
            MESSAGE_ = MESSAGE_ + ", " + currentDateTimeString
        }

        val actionIntent = Intent(mContext, ActionReceiver::class.java)
        actionIntent.putExtra("action", "unlocklock")
        actionIntent.putExtra("lock", currentAUlockinLocationTrackingService)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and overwrites its
        // extras with the newest lock id.
        val pendingIntent = PendingIntent.getBroadcast(mContext, 1, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        val action: Notification.Action = Notification.Action.Builder(R.drawable.icon_edit, getString(R.string.yesunlock), pendingIntent).build()




        // Below API 26 the notification is posted directly, with the default notification sound
        // and the accent color. From API 26 it goes to the com.gallanor.danalockde.news channel
        // through the shared SoularCustomClass2.notificationManager, and nothing is shown if that
        // manager is null.
        if (Build.VERSION.SDK_INT < 26) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            var builder = Notification.Builder(applicationContext!!)
                    .setContentTitle(Title)
                    .setContentText(MESSAGE_)
                    .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                    .setColor(resources.getColor(R.color.colorAccent))
                    .setSound(soundUri)
                    .addAction(action)


            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationid = 99 //ID of notification
            val notification = builder.build()
            mNotificationManager.notify(notificationid, notification)
        } else {
            /// >= 26


            val builder = Notification.Builder(mContext, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(MESSAGE_)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setChannelId("com.gallanor.danalockde.news")
                    .addAction(action)


            val notificationid = 99; //ID of notification
            val notification = builder.build()
            SoularCustomClass2.notificationManager?.notify(notificationid, notification);
        }


    }


    /**
     * Posts a plain notification. Most callers pass the current time truncated to Int as the id,
     * so their notices stack; a repeated id, such as 23 in unlocklock, replaces the earlier
     * notice.
     */
    fun sendnotification(Title: String, Text: String, TIME: Boolean, NOTIFICATIONID: Int) {
        var mContext = this


        // When TIME is true the local time is appended, so "unlock failed" becomes, for example,
        // "unlock failed, 14:03:27".
        var currentDateTimeString = SimpleDateFormat("HH:mm:ss").format(Date())


        var MESSAGE_ = Text
        if (TIME == true) {
            MESSAGE_ = MESSAGE_ + ", " + currentDateTimeString
        }



        // Same API split as in sendnotification_withaction, without the action.
        if (Build.VERSION.SDK_INT < 26) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            var builder = Notification.Builder(applicationContext!!)
                    .setContentTitle(Title)
                    .setContentText(MESSAGE_)
                    .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                    .setColor(resources.getColor(R.color.colorAccent))
                    .setSound(soundUri)


            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationid = NOTIFICATIONID //ID of notification
            val notification = builder.build()
            mNotificationManager.notify(notificationid, notification);
        } else {
            /// >= 26


            val builder = Notification.Builder(mContext, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(MESSAGE_)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setChannelId("com.gallanor.danalockde.news")



           val notificationid = NOTIFICATIONID; //ID of notification
            val notification = builder.build()
            SoularCustomClass2.notificationManager?.notify(notificationid, notification);
        }


    }

    /**
     * Reports an activity for the lock to the server, but only when both a username and an
     * encrypted token are stored. The token is decrypted with the same derived password as the
     * user keys.
     */
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int, unlatchcount: Int, locktime: Int) {
        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        var username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username.isNotEmpty()) {
            var usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.isNotEmpty()) {

                var decryptionkeytest = resources.getString(R.string.dana_blue)
                var dan_decr1 = decryptionkeytest.reversed().toString()
                dan_decr1 = dan_decr1.removeRange(0, 5)
                var dan_decr2 = dan_decr1.removeRange(0, 5)
                var dan_decr3 = dan_decr1.removeRange(5, dan_decr1.length)
                var decryptionkey1 = "LnzPr"
                dan_decr3 = dan_decr3.reversed().toString();
                var decryptionkey2 = decryptionkey1 + dan_decr3 + dan_decr2;
                var keys = AesCbcWithIntegrity.keys(decryptionkey2);
                var cipherText = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                var userstoken_decrypted = AesCbcWithIntegrity.decryptString(cipherText, keys)


                // set batterylevel if we know the battrylevel of that device

                var value: Int?
                value = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()]
                // The battery level is looked up first in the in-memory
                // MainActivity.mAllDevices_BatteryLevel map by uppercased MAC, then in that map
                // again after merging the saved JSON map from preferences, and last from the
                // batterylevel argument. For example, with no entry anywhere, the unlock path
                // sends its 100.
                if (value != null) {
                    // unchanged
                } else {
                    val GSON2 = Gson()
                    val prefs = getSharedPreferences(
                            "myprefs", Context.MODE_PRIVATE)
                    var mAllDevices_BatteryLevel_json = prefs.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "");
                    var mACAddressBatteryLevel_temp = HashMap<String, String>()
                    if (mAllDevices_BatteryLevel_json.isNotEmpty()) {
                        val type = object : TypeToken<HashMap<String, String>>() {}.type
                        mACAddressBatteryLevel_temp = GSON2.fromJson(mAllDevices_BatteryLevel_json, type)
                    }


                    for ((Mac, level) in mACAddressBatteryLevel_temp) {
                        // Saved levels are strings converted with toInt. Merged keys are stored as
                        // they appear in preferences, so only an uppercase MAC matches the lookup
                        // below.
                        MainActivity.mAllDevices_BatteryLevel[Mac] = level.toInt()
                    }

                    value = MainActivity.mAllDevices_BatteryLevel[mac.toUpperCase()]
                    if (value != null) {
                        // unchanged (actual value saved in preferences)
                    } else {
                        value = batterylevel
                    }


                }


                // The body is {"log": {mac, eventid, batterylevel, errorcount, latchcount,
                // unlatchcount, locktime}}. It is posted to the device activities path under
                // danaserver with the decrypted token as the Bearer value.
                var json = mapOf("log" to mapOf("mac" to mac, "eventid" to eventid, "batterylevel" to value, "errorcount" to errorcount, "latchcount" to latchcount, "unlatchcount" to unlatchcount, "locktime" to locktime))
                val jsonObject = JSONObject(json)
                val JSON = MediaType.parse("application/json; charset=utf-8");
                val body = RequestBody.create(JSON, jsonObject.toString());
                val url = danaserver + "/ekey/v3/devices/" + mac + "/activities"


                val client = OkHttpClient()
                // enqueue runs the request on OkHttp's own threads. The response body is read and
                // dropped and failures are ignored, so the unlock flow neither waits for nor sees
                // the result.
                client.newCall(Request.Builder().url(url).post(body).addHeader("Authorization", "Bearer " + userstoken_decrypted).build()).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        var responsestring = ""
                        if (response?.body() != null) {
                            responsestring = response?.body()?.string()!!
                        }

                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                    }
                })


            }
        }
    }
    /**
     * Asks the sendpushevent endpoint under firebaseserver to push an event for a lock; after a
     * successful auto-unlock it is called with UNLOCK. It needs the same stored username and token
     * as sendlog.
     */
    fun sendpushevent(lock: String, lockname: String, event: String) {
        val prefs = this.getSharedPreferences(
                "myprefs", Context.MODE_PRIVATE)
        var username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username.isNotEmpty()) {
            var usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.isNotEmpty()) {

                var decryptionkeytest = resources.getString(R.string.dana_blue)
                var dan_decr1 = decryptionkeytest.reversed().toString()
                dan_decr1 = dan_decr1.removeRange(0, 5)
                var dan_decr2 = dan_decr1.removeRange(0, 5)
                var dan_decr3 = dan_decr1.removeRange(5, dan_decr1.length)
                var decryptionkey1 = "LnzPr"
                dan_decr3 = dan_decr3.reversed().toString();
                var decryptionkey2 = decryptionkey1 + dan_decr3 + dan_decr2;
                var keys = AesCbcWithIntegrity.keys(decryptionkey2);
                var cipherText = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                var userstoken_decrypted = AesCbcWithIntegrity.decryptString(cipherText, keys)
                // Uppercases the username and encodes each dot as %2E, so "a.b" becomes "A%2EB".
                val username_nodots = username.toUpperCase().replace(".","%2E")
                // The decrypted token travels inside the JSON body; this request sets no
                // Authorization header.
                val json = mapOf("username" to username_nodots, "token" to userstoken_decrypted, "lock" to lock,"lockname" to lockname,"event" to event);
                val jsonObject = JSONObject(json)
                val JSON = MediaType.parse("application/json; charset=utf-8");
                val body = RequestBody.create(JSON, jsonObject.toString());
                val url = firebaseserver + "sendpushevent"

                val client = OkHttpClient()
                client.newCall(Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        var responsestring = ""
                        if (response?.body() != null) {
                            responsestring = response?.body()?.string()!!
                        }

                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                    }
                })


            }
        }
    }
}
