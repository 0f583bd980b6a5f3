package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.Manifest
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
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
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.constraint.ConstraintLayout
import android.support.design.widget.NavigationView
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.gallanor.danalockde.appsettings.AppsettingsActivity
import com.gallanor.danalockde.inapppurchase.InAppPurchaseActivity
import com.gallanor.danalockde.installlock.InstallLock1Activity
import com.gallanor.danalockde.locklog.locklogActivity
import com.gallanor.danalockde.locksettings.LocksettingsActivity
import com.gallanor.danalockde.lockusers.LockusersActivity
import com.gallanor.danalockde.notifications.notifications
import com.gallanor.danalockde.useraccount.useraccount
import com.github.johnpersano.supertoasts.SuperActivityToast
import com.github.johnpersano.supertoasts.SuperToast
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import java.io.IOException
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.fixedRateTimer
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    var mDrawerLayout: DrawerLayout? = null
    var mToggle: ActionBarDrawerToggle? = null

    /**
     * Set to true right after startScan and to false right after stopScan, so it tracks only calls
     * made from this class.
     */
    var iscurrentlyscanning: Boolean = false
    /**
     * True only between onStart and onStop.
     */
    var activity_is_visible: Boolean = false


    /**
     * Reassigned from SoularCustomClass2.bleService just before each connect, so it stays null until
     * the first Bluetooth attempt gets that far.
     */
    var mService: BluetoothLeEkeyService? = null
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: List<ScanFilter>? = null







    private val mBroadcastReceiver1 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.getAction() == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                when (state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothTurnedOff()
                    BluetoothAdapter.STATE_TURNING_OFF -> System.out.println("onReceive: STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_ON ->       bluetoothTurnedOn()
                    BluetoothAdapter.STATE_TURNING_ON ->  System.out.println("onReceive: STATE_TURNING_ON")
                }
            }
        }
    }


    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (SoularCustomClass2.mBluetoothAdapter != null && !SoularCustomClass2.mBluetoothAdapter!!.isEnabled) {
                return
            }
            val device = result.device
            val deviceName1 = device.name

            if (deviceName1 !== null) {
                if (deviceName1.equals("DfuDanaDevice")) {
                    return
                }
            }

            if (result.scanRecord != null) {

                val sr = result.scanRecord
                val bytes = sr!!.bytes
                val data = DLBleScanData.parseData(bytes, device)

                if (data != null) {

                    // the last matching key wins
                    var foundkey: DLKey? = null
                    for (key in mKeys) {

                        if (key.deviceId.equals(data.deviceId, ignoreCase = true)) {
                            foundkey = key
                        }
                    }

                    var deviceFound: DLDevice

                    if (foundkey != null) {

                        try {
                            deviceFound = DLDevice.getDevice(foundkey)

                        } catch (e: Exception) {
                            return
                        }
                    } else {

                        if (DLDevice.getDevice(data) == null) {
                            return
                        } else {
                            deviceFound = DLDevice.getDevice(data)
                        }
                    }


                    if (foundkey != null) {
                        data.setDecryptionKey(foundkey.advertisementDecryptionKey)

                        val lockstate = data.lockState
                        val batterylevel = data.batteryLevel
                        if (batterylevel.toInt() <= 100) {
                            mAllDevices_BatteryLevel.put(
                                data.deviceId.toUpperCase(),
                                batterylevel
                            )
                        }
                        mAllDevices_lockstate.put(data.deviceId.toUpperCase(), lockstate)
                        mAllDevices_lastseen.put(
                            data.deviceId.toUpperCase(),
                            Calendar.getInstance().timeInMillis
                        )
                        checkifrefreshrycyclerview()
                        changeOnNewLockSelect()

                    }


                    // only locks we hold a key for are remembered
                    if (!mAllDevices.containsKey(data.deviceId.toUpperCase())) {
                        if (foundkey != null) {

                            mAllDevices.put(data.deviceId.toUpperCase(), deviceFound)
                            mAllDevices_DLBleScanData.put(
                                data.deviceId.toUpperCase(),
                                data
                            )
                            mAllDevices_MacAddress.put(
                                data.deviceId.toUpperCase(),
                                device.address
                            )
                            mAllDevices_ScanResult.put(
                                data.deviceId.toUpperCase(),
                                result
                            )

                        }
                    }

                    val dlDevice = mAllDevices.get(data.deviceId.toUpperCase())
                    if (dlDevice != null) {

                        dlDevice.touch(data, result.getRssi(), device.address)
                    }
                }
            }
        }
    }

    // Unlocks without spring if the lock was seen, is locked and the option is enabled for it
    private val broadCastReceiver_UWS: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(contxt: Context?, intent: Intent?) {

            var deviceId: String? = null
            if (intent != null) {
                deviceId = intent.getStringExtra("value")
            }


            if (intent?.action == "UNLOCK_WITHOUTSPRING") {

                if (deviceId != null) {
                    if (mAllDevices_lastseen.get(deviceId.toUpperCase()) != null) {

                        val lockstate = mAllDevices_lockstate.get(deviceId.toUpperCase())
                        if (lockstate != null) {
                            if (lockstate == 1) {

                                val sp = getSharedPreferences("myprefs", 0)
                                if (sp.getBoolean("com.gallanor.danalockde." + "UWS_" + deviceId.toUpperCase(), false)) {
                                    unlocklock_withoutspring()
                                }
                            }
                        }
                    }

                }

            }

        }




    }






    private val disconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context, intent: Intent) {
            if (activity_is_visible == true) {
                connectToLockProgressDone()
                if ("gerdalock" == "schueco")
                    hideloading()
                val disconnectedStatus =
                    intent.getIntExtra("extra_disconnected_status", 0)
                if (disconnectedStatus == 0) {
                    return
                }
                if (disconnectedStatus == 19) {
                    return
                }
                Toast.makeText(
                    contxt,
                    "Disconnect $disconnectedStatus",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }



    /*
     * Runs the app's main lock screen. It shows the keychain as a horizontally snapping list, guards
     * the lock, unlock, users, settings and log buttons so they act only on a selected key, and shows
     * status indicators for Bluetooth, auto-unlock and terminal lock by fading views in and out.
     * Device and key data live in companion-object collections that outlive any single activity
     * instance. Saved scan data is reloaded in onCreate and written back in onStop. A five-second
     * timer runs between onStart and onStop to refresh the indicators and the options menu.
     */


    /**
     * When true, the lock and unlock buttons do nothing and onStart skips checkBTpermissions.
     */
    var UiIsBlocked = false



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The indicators are hidden with alpha 0 rather than removed, so they keep their layout
        // space and can be shown again by setting alpha 1.
        AU_statusindicator.setAlpha(0.0f)
        AU_statusindicatortext.setAlpha(0.0f)

        TZ_statusindicator.setAlpha(0.0f)
        TZ_statusindicatortext.setAlpha(0.0f)



        setSupportActionBar(nav_action)
        mDrawerLayout = drawer_Layout

        // This local mToggle shadows the field. It is attached as a drawer listener and synced
        // before being stored, so the menu icon matches the drawer's current state.
        val mToggle = ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            R.string.open,
            R.string.close
        )
        mDrawerLayout?.addDrawerListener(mToggle)
        mToggle.syncState()
        this.mToggle = mToggle

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_navigationmenu)



        // The Bluetooth state receiver is registered only when an adapter exists, so devices
        // without Bluetooth never get state-change callbacks.
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            this.registerReceiver(mBroadcastReceiver1, filter)
        }


        BT_statusindicatortext.setAlpha(0.0f)
        BT_statusindicator.setAlpha(0.0f)
        // The Bluetooth warning shows only when an adapter exists and is switched off. A missing
        // adapter leaves it hidden.
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                BT_statusindicatortext.setAlpha(1.0f)
                BT_statusindicator.setAlpha(1.0f)
            }
        }





        btn_lockusers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (rVkeys.isEmpty()) {
                    Toast.makeText(
                        this@MainActivity, R.string.emptykeychain,
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    golockusers()
                }


            }
        })

        btn_locksettings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                if (rVkeys.isEmpty()) {
                    Toast.makeText(
                        this@MainActivity,  R.string.emptykeychain,
                        Toast.LENGTH_SHORT
                    ).show()

                } else {

                    if (rVkeys != null) {
                        if (!rVkeys.isEmpty()) {

                            // Indexing with rVkeys_selected throws if the index is past the end of
                            // the list. The scanner is stopped before the settings screen opens.
                            val mDevice = rVkeys[rVkeys_selected]
                            if (mDevice != null) {
                                stopBLEscanner()
                                val intent =
                                    Intent(this@MainActivity, LocksettingsActivity::class.java)
                                this@MainActivity.startActivity(intent)

                            } else {
                                Toast.makeText(
                                    this@MainActivity, "no lock selected",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }


                        } else {
                            Toast.makeText(
                                this@MainActivity, "rVKey.isEmpty",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            this@MainActivity, "rVKey == null",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        })

        btn_locklog.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (rVkeys.isEmpty()) {
                    Toast.makeText(
                        this@MainActivity,  R.string.emptykeychain,
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    golocklog()
                }
            }
        })

        btn_unlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                // Lock and unlock are the only actions gated by UiIsBlocked. The other buttons
                // still work while it is set.
                if (!UiIsBlocked) {
                    if (rVkeys.isEmpty()) {
                        Toast.makeText(
                            this@MainActivity, R.string.emptykeychain,
                            Toast.LENGTH_SHORT
                        ).show()

                    } else {
                        unlocklock()
                    }
                }


            }
        })

        btn_lock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (!UiIsBlocked) {
                    if (rVkeys.isEmpty()) {
                        Toast.makeText(
                            this@MainActivity, R.string.emptykeychain,
                            Toast.LENGTH_SHORT
                        ).show()

                    } else {
                        locklock()
                    }
                }

            }
        })


        // These receivers listen on LocalBroadcastManager, so they only get broadcasts sent inside
        // this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))

        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadCastReceiver_UWS,
            IntentFilter("UNLOCK_WITHOUTSPRING")
        )



        // Add ItemDecoration
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        deviceswidth = displayMetrics.widthPixels

        val layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        myrecyclerView.layoutManager = layoutManager


        // Integer division happens first. A width of 1080 gives 1080/100 = 10, and 18 * 10 = 180
        // px of padding on both sides, so small remainders of the width are dropped.
        val paddingPx = 18 * (deviceswidth / 100)
        myrecyclerView.addItemDecoration(
            HorizontalPaddingItemDecoration(
                paddingPx,
                paddingPx
            )
        )


        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(myrecyclerView)


        // The first time the snapped item has a position above 0, a second decoration with 36%
        // left padding and no right padding is added. Decorations stack, so this adds to the first
        // one rather than replacing it. paddingsetted makes this happen once per listener.
        myrecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var paddingsetted = false
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {

                super.onScrolled(recyclerView, dx, dy)

                // no snapped item yet (e.g. empty list)
                val centerView = snapHelper.findSnapView(layoutManager) ?: return
                val pos = layoutManager.getPosition(centerView)

                if (!paddingsetted) {

                    if (pos > 0) {
                        paddingsetted = true
                        val paddingPx = 36 * (deviceswidth / 100)
                        recyclerView?.addItemDecoration(
                            HorizontalPaddingItemDecoration(
                                paddingPx,
                                0
                            )
                        )
                        recyclerView?.refreshDrawableState()
                    }
                }

            }

        })


        //refreshdata
        loadscandatafromprefs()


        // mContext must be set before this runs, because the non-null assertion throws otherwise.
        val instance = SoularCustomClass2.mContext
        var prefs = instance!!.getSharedPreferences("myprefs", 0)

        // A non-empty set of auto-unlock locks is the only thing that starts the geofence service
        // from here.
        val stringSet = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet())
        if(stringSet.isEmpty() == false) {

            startOreoGeofenceService()

        }



    }


    /**
     * Opens the lock users screen for the selected lock only if its key allows sharing. The scan
     * over mKeys does not stop at the first match, so the last key with a matching deviceId wins.
     * If no key matches, access is allowed. A key without share permission makes the method return
     * silently, with no toast.
     */
    fun golockusers(){

        if (rVkeys != null) {
            if (!rVkeys.isEmpty()) {
                val mDevice = rVkeys[rVkeys_selected]
                if (mDevice != null) {

                    // überprüfen ob der key sharepermission hat

                    var selectedkey:DLKey? = null

                    for (mkey in mKeys) {
                        val lockname = mkey.deviceId.toUpperCase()
                        val macaddress = mDevice.toUpperCase()
                        if (lockname == macaddress) {
                            selectedkey = mkey
                        }
                    }


                    var isShared = false
                    if(selectedkey != null) {
                        isShared = (selectedkey.permissions.canShare())
                    }
                    else
                    {
                        isShared = true
                    }



                    if(isShared == false)
                    {
                        return
                    }
                    // The BLE scan is stopped before leaving, because this activity no longer
                    // needs it once another screen is in front.
                    stopBLEscanner()
                    val intent =
                        Intent(this@MainActivity, LockusersActivity::class.java)
                    this@MainActivity.startActivity(intent)

                } else {
                    Toast.makeText(
                        this@MainActivity, "no lock selected",
                        Toast.LENGTH_SHORT
                    ).show()
                }


            } else {
                Toast.makeText(
                    this@MainActivity, "rVKey.isEmpty",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                this@MainActivity, "rVKey == null",
                Toast.LENGTH_SHORT
            ).show()
        }


    }


    /**
     * Opens the lock log with the same matching rules as golockusers, but checks canSeeLog. A
     * missing key allows the log, and a refused permission returns without any message.
     */
    fun golocklog(){
        if (rVkeys != null) {
            if (!rVkeys.isEmpty()) {
                val mDevice = rVkeys[rVkeys_selected]
                if (mDevice != null) {


                    // überprüfen ob der key die Log-Berechtigung hat

                    var selectedkey:DLKey? = null

                    for (mkey in mKeys) {
                        val lockname = mkey.deviceId.toUpperCase()
                        val macaddress = mDevice.toUpperCase()
                        if (lockname == macaddress) {
                            selectedkey = mkey
                        }
                    }


                    var canseelog = false
                    if(selectedkey != null) {
                        canseelog = (selectedkey.permissions.canSeeLog())
                    }
                    else
                    {
                        canseelog = true
                    }



                    if(canseelog == false)
                    {
                        return
                    }


                    stopBLEscanner()
                    val intent = Intent(this@MainActivity, locklogActivity::class.java)
                    this@MainActivity.startActivity(intent)

                } else {
                    Toast.makeText(
                        this@MainActivity, "no lock selected",
                        Toast.LENGTH_SHORT
                    ).show()
                }


            } else {
                Toast.makeText(
                    this@MainActivity, "rVKey.isEmpty",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                this@MainActivity, "rVKey == null",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Starts OreoGeofenceService as a foreground service, but only if it is not already running
     * and the API level is at least O. On older versions nothing is started here.
     */
    fun startOreoGeofenceService(){
        if(isMyServiceRunning(
                OreoGeofenceService::class.java,
                this) == false)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this@MainActivity?.startForegroundService(
                    Intent(
                        this,
                        OreoGeofenceService::class.java
                    )
                )

            }
        }
    }



    /**
     * Reloads keys and marks the activity visible. It checks Bluetooth permissions unless the UI
     * is blocked, reshows the Bluetooth warning if the adapter is off, and starts the refresh
     * timer. When Firebase already has an instance token, that token is sent with
     * sendregistrationtoken.
     */
    override fun onStart()
    {
        super.onStart()

        refreshKeys(false)
        activity_is_visible = true
        if(UiIsBlocked == false) {
            checkBTpermissions()
        }
        if(SoularCustomClass2.mBluetoothAdapter != null) {
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {


                BT_statusindicatortext.setAlpha(1.0f)
                BT_statusindicator.setAlpha(1.0f)
            }
        }


        starttimer()

        //fcm
        if(FirebaseInstanceId.getInstance().token != null) {
            sendregistrationtoken(
                FirebaseInstanceId.getInstance()!!.getToken()!!
            )

        }
        val token = FirebaseInstanceId.getInstance().token

    }

    /**
     * A non-null value means the refresh timer is running. starttimer and stoptimer keep this true
     * by setting and clearing the field.
     */
    var mfixedRateTimer:Timer? = null

    fun starttimer(){
        // This guard keeps onStart from stacking a second timer when one is already running.
        if(mfixedRateTimer != null){return}

        // The first run is after 3000 ms, then every 5000 ms, on a non-daemon background thread.
        // The views can only be changed on the main thread, so the work is posted with
        // runOnUiThread.
        mfixedRateTimer = fixedRateTimer("hello-timer", false, 3000, 5000) {

            runOnUiThread {
                // The cast throws if mContext is null, which would crash on the UI thread.
                var prefs = SoularCustomClass2?.mContext?.getSharedPreferences("myprefs", 0) as SharedPreferences
                // Only whether the key exists matters here. Its stored value is never read.
                val currentterminallock = prefs.all.get("com.gallanor.danalockde.currentterminallock")
                if (currentterminallock == null) {
                    TZ_statusindicator.setAlpha(0.0f)
                    TZ_statusindicatortext.setAlpha(0.0f)
                }
                else {
                    TZ_statusindicator.setAlpha(1.0f)
                    TZ_statusindicatortext.setAlpha(1.0f)
                }


                // Asks for the options menu to be rebuilt on every tick, so menu items can follow
                // the current state.
                supportInvalidateOptionsMenu()
                checkifautounlockisinprogress()
            }
        }
    }

    fun stoptimer(){
        // The field is cleared after cancelling, so the next starttimer call creates a new timer
        // instead of returning early.
        mfixedRateTimer?.cancel()
        mfixedRateTimer = null
    }

    fun checkifautounlockisinprogress(){



        // The auto-unlock indicator follows whether LocationTrackingService is running, and it is
        // checked on every timer tick.
        if(isMyServiceRunning(
                LocationTrackingService::class.java,
                this)) {


            AU_statusindicator.setAlpha(1.0f)
            AU_statusindicatortext.setAlpha(1.0f)

        }
        else
        {
            AU_statusindicator.setAlpha(0.0f)
            AU_statusindicatortext.setAlpha(0.0f)
        }
    }

    /**
     * Matches the service's fully qualified class name against every running service the
     * ActivityManager reports. Since Android O, getRunningServices reports only the caller's own
     * services, which is enough for checking this app's services.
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

    /**
     * The scan is stopped and scan data is saved before the timer is cancelled, so the data
     * written to preferences is the state at the moment the activity stopped.
     */
    override fun onStop(){
        super.onStop()
        activity_is_visible = false
        stopBLEscanner()
        storescandatainprefs()

        stoptimer()
    }




    /**
     * Restores the device maps from the "myprefs" preferences. It merges into the existing
     * companion maps and does not replace them.
     */
    fun loadscandatafromprefs(){

        var gson = Gson()

        var prefs = getSharedPreferences("myprefs", 0)



        // A missing entry yields a zero-length string, so the JSON parse is skipped and the map
        // stays empty.
        val addrmapstring = prefs.getString("com.gallanor.danalockde.mAllDevices_MacAddress", "")

        var hash_map_mac_address = HashMap<String, String>()
        if(addrmapstring.length > 0) {
            var type = object : TypeToken<HashMap<String, String>>() {}.type
            hash_map_mac_address = gson.fromJson<HashMap<String, String>>(addrmapstring, type)

        }

        for ((key, value) in hash_map_mac_address) {
            mAllDevices_MacAddress.put(key, value)

        }


        // Every preference is scanned. Any key containing "ScanResult_" is treated as one stored
        // scan result whose value is its JSON text.
        val allElements = prefs.all

        for ((key, value) in allElements) {

            if(key.toString().contains("ScanResult_")){



                var keyiterator = key as String

                // The map key is the preference key with the package prefix and any double quotes
                // removed.
                var keystring = keyiterator.replace("com.gallanor.danalockde.ScanResult_", "").replace("\"", "")




                var test1 = value.toString()



                var type = object : TypeToken<ScanResult>() {}.type
                // A parse failure inside this block is printed and that entry is skipped, so the
                // other stored results still load.
                try {
                    var aus_später = gson.fromJson<ScanResult>(test1, type)

                    var aus_später2 = gson.fromJson<ScanResult>(test1, type)



                    // put overwrites any scan result already held under the same key with the one
                    // read from preferences.
                    mAllDevices_ScanResult.put(keystring, aus_später2)

                }
                catch (ex : Exception)
                {
                    var ausgabe = "Exception while parsing scan result " + ex


                    print(ausgabe)
                }


            }
        }

    }


    /*
     * Main screen that keeps the app-wide lock state in companion collections, wires the navigation
     * drawer and action bar, saves scan data to shared preferences, logs the user out and refreshes
     * the key list. When the menu is created, onCreateOptionsMenu attaches the drawer listeners, and
     * the refresh entry calls refreshKeys(true). refreshKeys first rebuilds mKeys from the encrypted
     * "userkeys" preference, then posts to the server; on success it hands the response to
     * storekeyslocally, which checks for blocked locks, stores it and rebuilds mKeys, and redraws
     * the list. OkHttp callbacks run on a background thread and reach the UI only through
     * runOnUiThread. logout clears the preferences and the shared collections before returning to
     * LoginActivity.
     */
    /**
     * Drawer state and the options menu are per instance, while the device and key collections live in
     * the companion and are shared by every instance.
     */


    var mymenu:Menu? = null

    /**
     * Serializes the companion maps with Gson into "myprefs". Nothing is written if the MAC map or
     * the ScanResult map is empty. Each ScanResult gets its own preference, so key "AA" is stored
     * under "com.gallanor.danalockde.ScanResult_AA". Battery levels are written last, and only
     * if that map is non-empty.
     */
    fun storescandatainprefs() {
        // the binder token of the device's attribution source is left out: no reader can rebuild an IBinder
        val gson = com.google.gson.GsonBuilder().registerTypeHierarchyAdapter(android.os.IBinder::class.java, com.google.gson.JsonSerializer<android.os.IBinder> { _, _, _ -> com.google.gson.JsonNull.INSTANCE }).create()
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        if(MainActivity.mAllDevices_MacAddress.isEmpty()) {
            return
        }
        if(MainActivity.mAllDevices_ScanResult.isEmpty()) {
            return
        }
        val list = gson.toJson(MainActivity.mAllDevices_MacAddress)
        // commit() writes synchronously, so the MAC list is on disk before the scan results are
        // written.
        prefs.edit().putString("com.gallanor.danalockde.mAllDevices_MacAddress",list).commit()
        for ((key, value) in MainActivity.mAllDevices_ScanResult) {
            val tempobj = value
            // tempobj is the same object as value, and its service data is cleared before value is
            // serialized on the next line.
            tempobj.scanRecord.serviceData.clear()
            val list2 = gson.toJson(value,ScanResult::class.java)
            prefs.edit().putString("com.gallanor.danalockde.ScanResult_" + key,list2).commit()
        }
        if(MainActivity.mAllDevices_BatteryLevel.isEmpty()) {
            return
        }
        val list3 = gson.toJson(MainActivity.mAllDevices_BatteryLevel)
        prefs.edit().putString("com.gallanor.danalockde.mAllDevices_BatteryLevel",list3).commit()
    }

    /**
     * Each receiver is unregistered through the same manager it uses: two through
     * LocalBroadcastManager, one on the context itself. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.disconnectReceiver);
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            unregisterReceiver(this.mBroadcastReceiver1);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.broadCastReceiver_UWS);
    }

    /**
     * Keeps the menu in mymenu, shows the stored username in the drawer header when one exists,
     * and sets every header and footer click listener. setOnClickListener replaces any earlier
     * listener, so running this again adds no duplicates.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        mymenu = menu
        var prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val searchprefs = prefs.getString("com.gallanor.danalockde.userusername", "")
        if((searchprefs.length > 0)) {
            val txtnavbar: TextView = findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById(R.id.navigationheader_text)
            txtnavbar.text = searchprefs
        }
        // true means the loading indicator is shown, mAllDevices is cleared and errors appear as a
        // dialog.
        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById<TextView>(R.id.navigationheader_refreshkeys).setOnClickListener {
            refreshKeys(true)
            mDrawerLayout?.closeDrawer(Gravity.START)
        }

        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById<TextView>(R.id.navigationheader_appsettings).setOnClickListener {
            mDrawerLayout?.closeDrawer(Gravity.START)
            val intent = Intent(this@MainActivity, AppsettingsActivity::class.java)
            startActivity(intent)
        }

        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById<TextView>(R.id.navigationheader_appsettings).setOnClickListener {
            mDrawerLayout?.closeDrawer(Gravity.START)
            val intent = Intent(this@MainActivity, AppsettingsActivity::class.java)
            startActivity(intent)
        }

        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById<TextView>(R.id.navigationheader_addlock).setOnClickListener {
            mDrawerLayout?.closeDrawer(Gravity.START)
            val intent = Intent(this@MainActivity, InstallLock1Activity::class.java)
            startActivity(intent)
        }

        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById<TextView>(R.id.navigationheader_manual).setOnClickListener {
            mDrawerLayout?.closeDrawer(Gravity.START)
            // The manual URL depends on the build flavor, and any flavor not listed here opens
            // manuallink.
            if(BuildConfig.FLAVOR=="schueco") {
                val manual = Intent(Intent.ACTION_VIEW, Uri.parse(manuallink_schueco))
                startActivity(manual)
            } else if(BuildConfig.FLAVOR=="gerdalock") {
                val manual = Intent(Intent.ACTION_VIEW, Uri.parse(manuallink_gerda))
                startActivity(manual)
            } else if(BuildConfig.FLAVOR=="biffar") {
                val manual = Intent(Intent.ACTION_VIEW, Uri.parse(manuallink_biffar))
                startActivity(manual)
            } else {
                val manual = Intent(Intent.ACTION_VIEW, Uri.parse(manuallink))
                startActivity(manual)
            }
        }

        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_headerid).findViewById<TextView>(R.id.navigationheader_useraccount).setOnClickListener {
            mDrawerLayout?.closeDrawer(Gravity.START)
            val intent = Intent(this@MainActivity, useraccount::class.java)
            startActivity(intent)
        }

        findViewById<NavigationView>(R.id.nav_view).findViewById<ConstraintLayout>(R.id.navigation_footerid).findViewById<TextView>(R.id.navigationfooter_logout).setOnClickListener {
            logout()
            mDrawerLayout?.closeDrawer(Gravity.START)
        }

        // The notifications item is shown in the action bar when there is room, otherwise in the
        // overflow.
        menuInflater.inflate(R.menu.actionbar_right, menu)
        menu?.findItem(R.id.rightnav_notifications)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Opening notifications does not return here, so the item still passes on to the drawer
        // toggle and super below.
        if(item?.itemId== R.id.rightnav_notifications) {
            mDrawerLayout?.closeDrawer(Gravity.START)
            val intent = Intent(this, notifications::class.java)
            startActivity(intent)


        }

        // The toggle consumes the home (hamburger) button and returns true only for it.
        if (mToggle != null && (mToggle?.onOptionsItemSelected(item) as Boolean)) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The user token is read before the preferences are cleared, because clear() erases it. The
     * lambda captures the old value, so removesingletoken still gets it three seconds later, after
     * this activity has finished.
     */
    fun logout() {
        removefcmtoken()
        var prefs: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val searchprefs = prefs.getString("com.gallanor.danalockde.usertoken", "")
        if((searchprefs.length > 0)) {
            //usertoken is not an empty string
            //delay to remove token from this device
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    removesingletoken(searchprefs)
                }
            }, 3000)
        }
        // Clears every key in "myprefs", including cached keys, saved scan results and the
        // username.
        prefs.edit().clear().commit()
        //reset variables
        MainActivity.mKeys.clear()
        MainActivity.mAllDevices_lastseen.clear()
        MainActivity.mAllDevices_DLBleScanData.clear()
        MainActivity.mAllDevices_MacAddress.clear()
        MainActivity.mAllDevices.clear()
        MainActivity.mAllDevices_ScanResult.clear()
        // Resets the companion state so the next login starts with an empty key list and device
        // maps.
        MainActivity.rVkeys_selected = 0
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // finish() takes MainActivity off the back stack, so Back from the login screen cannot
        // return to the logged-out view.
        finish()
    }



//reload stored keys and request server for new keys
    fun refreshKeys(showresponse:Boolean){

        //get aliasdict
        getaliasdict()
        //get New nodekey
        refreshNODE()

        // Works in two stages. It shows keys from the local cache at once, then asks the server
        // for fresh keys, and both stages end with refreshrecyclerView.
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        // If no keys are cached, the local stage is skipped and only the server stage can fill
        // mKeys.
        val searchprefs = prefs.getString("com.gallanor.danalockde.userkeys", "")
        if((searchprefs.length > 0)) {
            val danablue = resources.getString(R.string.dana_blue)
            // The AES key is built from a fixed prefix and substrings of the dana_blue resource.
            // The same derivation is repeated for the token below, and both must match the one
            // used when the values were encrypted.
            val secretKey: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(
                "LnzPr"
                + danablue.reversed().toString().removeRange(0, 5).removeRange(5, danablue.reversed().toString().removeRange(0, 5).length).reversed().toString()
                + danablue.reversed().toString().removeRange(0, 5).removeRange(0, 5)
            )
            // CipherTextIvMac parses the stored string into ciphertext, IV and MAC, and
            // decryptString checks the MAC before returning the plaintext.
            val plainText = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(searchprefs), secretKey)
            //Parse JSON Keys
            val mKeysnewjon = ArrayList<DLKey>()
            try {
                // V2 keys come from "PLCIRS" and V3 keys from "keys". Each parse has its own try,
                // so a missing array only skips that format: {"keys":[...]} throws on the first
                // lookup and still adds the V3 keys.
                val key_arr = JSONObject(plainText).getJSONArray("PLCIRS")
                mKeysnewjon.addAll(DLV2Key.parseJson2DLKeysList(key_arr))
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            //parse json v3 keys
            try {
                val key_arr = JSONObject(plainText).getJSONArray("keys")
                mKeysnewjon.addAll(DLV3Key.parseJson3DLKeysList(key_arr))
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            //add temp keys to actual mkeys
            MainActivity.mKeys.clear()
            // Leaves out keys whose deviceId is "BLOCKEDLOCK" in any letter case, such as
            // "blockedLock".
            for (item in mKeysnewjon) {
                //check if device id is blockedlock, exclude it from keys if yes
                if((item.deviceId.toUpperCase()) == ("BLOCKEDLOCK")) {
                } else {
                    MainActivity.mKeys.add(item)
                }
            }
            // Clearing mAllDevices on a user-triggered refresh makes the list rebuild its device
            // entries.
            if(showresponse==true) {
                MainActivity.mAllDevices.clear()
            }
            refreshrecyclerView()
        }
        val tempusername = prefs.getString("com.gallanor.danalockde.userusername", "")
        // The server request is sent only when both a username and a stored token exist; otherwise
        // only the cached keys are shown.
        if((tempusername.length > 0)) {
            val searchprefs2 = prefs.getString("com.gallanor.danalockde.usertoken", "")
            if((searchprefs2.length > 0)) {
                val danablue = resources.getString(R.string.dana_blue)
                val secretKey: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(
                    "LnzPr"
                    + danablue.reversed().toString().removeRange(0, 5).removeRange(5, danablue.reversed().toString().removeRange(0, 5).length).reversed().toString()
                    + danablue.reversed().toString().removeRange(0, 5).removeRange(0, 5)
                )
                val plainText = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(searchprefs2), secretKey)

                //add all values to hashmap
                val mapy = mapOf<String,Any>(
                    "grant_type" to "client_credentials",
                    "time" to (SystemClock.elapsedRealtime() / 1000L)
                )
                val JSON = MediaType.parse("application/json; charset=utf-8");
                // The body is {"grant_type":"client_credentials","time":n}, where n is seconds
                // since boot from elapsedRealtime, not wall-clock time.
                val obj = JSONObject(mapy)
                val body = RequestBody.create(JSON, obj.toString())
                //urlencode username
                val username2 =  URLEncoder.encode(tempusername.replace("\\s".toRegex(), ""), "UTF-8")

                val url = danaserver + "/ekey/v2/users/" + username2 + "/keys"
                // The bearer token is the decrypted usertoken preference.
                val client = OkHttpClient()
                val request = okhttp3.Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", "Bearer " + plainText)
                .build()
                // Background refreshes (showresponse false) show no loading indicator and no error
                // dialog.
                if(showresponse==true) {
                    showloading()
                }
                // enqueue runs the callbacks on an OkHttp worker thread, which is why every UI
                // change below goes through runOnUiThread.
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    // Hands the response body to storekeyslocally, which checks for blocked locks and
                    // stores it encrypted under the "userkeys" preference that the start of
                    // refreshKeys reads, then rebuilds mKeys.
                    fun onResponseRefreshKeys(theResponse:String) {
                        runOnUiThread {
                            //update keys
                            storekeyslocally(theResponse)
                            if(showresponse==true) {
                                MainActivity.mAllDevices.clear()
                                hideloading()
                            }
                            refreshrecyclerView()

                        }

                    }
                    // Covers network-level failures such as no connection or a timeout. The error
                    // dialog appears only for a user-triggered refresh.
                    override fun onFailure(call: okhttp3.Call?,  e: IOException) {
                        runOnUiThread {
                            if(showresponse==true) {
                                hideloading()
                                //build alertdialog
                                val builder = android.app.AlertDialog.Builder(this@MainActivity)
                                builder.setMessage(resources.getString(R.string.errorcontactserver)).setTitle(resources.getString(R.string.error))
                                builder.setPositiveButton(resources.getString(R.string.ok)) { dialog, id ->
                                    // User clicked OK button
                                }
                                // Get the AlertDialog from create()
                                val dialog: android.app.AlertDialog? = builder.create()
                                // display it
                                dialog?.show()
                            }
                        }
                    }
                    override fun onResponse( call: okhttp3.Call?,  response:  Response?) {
                        // A null response or a non-2xx status takes the same error path as
                        // onFailure.
                        if (response != null && response.isSuccessful()) {
                            // The body can be read only once, so it is read here on the worker
                            // thread and passed to the UI-thread helper as a String. A null body
                            // does nothing.
                            val responseData = response.body()?.string()
                            if (responseData != null) {
                                onResponseRefreshKeys(responseData)
                            }
                        } else {
                            runOnUiThread {
                                if(showresponse==true) {
                                    hideloading()
                                    //build alertdialog
                                    val builder = android.app.AlertDialog.Builder(this@MainActivity)
                                    builder.setMessage(resources.getString(R.string.errorcontactserver)).setTitle(resources.getString(R.string.error))
                                    builder.setPositiveButton(resources.getString(R.string.ok)) { dialog, id ->
                                        // User clicked OK button
                                    }
                                    // Get the AlertDialog from create()
                                    val dialog: android.app.AlertDialog? = builder.create()
                                    // display it
                                    dialog?.show()
                                }
                            }
                        }
                    }
                })
            }
        }
    }



	fun storekeyslocally (keysstring: String, showresponse: Boolean = false) {
		//extrac keys
		var keys : ArrayList<DLKey> = ArrayList<DLKey>()
		try {
			keys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(keysstring).getJSONArray("PLCIRS")))
		}
		catch (e: JSONException) {e.printStackTrace()}
		try {
			keys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(keysstring).getJSONArray("keys")))
		}
		catch (e: JSONException) {e.printStackTrace()}

		var blockcheckdeviceids : HashMap<String, String> = HashMap<String, String>()
		for (akey in keys) {
			if (akey.type == DLKey.DLKeyType.V3) {
				blockcheckdeviceids.put(akey.deviceId.toUpperCase(), "")
			}
		}
		if (blockcheckdeviceids.isEmpty()) {
			storekeyswithoutfilter(keysstring, showresponse)
		}
		else
		{
			//send to server for check
			val json = JSONObject(mapOf("locks" to blockcheckdeviceids))
			val JSON = MediaType.parse("application/json; charset=utf-8")
			val body = RequestBody.create(JSON, json.toString())
			val url = firebaseserver +"lookup_authlocks_SOU_authlocks_V3"
			val client = OkHttpClient.Builder()
					.readTimeout(20, TimeUnit.SECONDS).build()
			val request = Request.Builder().url(url).post(body).build()
			
			if (showresponse) {
				showloading ()
			}
			
			client.newCall(request).enqueue(object : Callback {
				override fun onResponse(call: Call, response: Response) {
					var blockedfound: Boolean = false
					val lockstoblock : HashMap<String, String> = HashMap<String, String>()
					if (response != null) {
						try {
							var arrays : HashMap<String, HashMap<String, HashMap<String, String>>> =
									Gson().fromJson<HashMap<String, HashMap<String, HashMap<String, String>>>> (response.body()?.string(), object : TypeToken<HashMap<String, HashMap<String, HashMap<String, String>>>>() {}.type)
							if (arrays!!.containsKey("locks")) {
								for (r in arrays.get("locks")!!) {
									if (!r.value.get("blockedreason").isNullOrEmpty()) {
										blockedfound = true
										lockstoblock.put(r.key, "")
										runOnUiThread {
											var toast = SuperActivityToast(this@MainActivity)
											toast.setText(resources.getString(R.string.blocked_device).replace("XXX", r.key))
											toast.setDuration(SuperToast.Duration.EXTRA_LONG)
											toast.setBackground(SuperToast.Background.GREEN)
											toast.setTextColor(Color.WHITE)
											toast.setAnimations(SuperToast.Animations.FLYIN)
											toast.show()
										}
									}
								}
							}
						}
						catch (e2: Exception) {}
					}
					runOnUiThread {
						if (blockedfound) {
							hideloading ()
							gotoinapppurchase(lockstoblock) //to display the blocked devids as paywalled
						}
						else
						{
							storekeyswithoutfilter(keysstring, showresponse)
						}
					}
				}
				
				override fun onFailure(call: Call?, e: IOException?) {
					e!!.printStackTrace()
					runOnUiThread {
						storekeyswithoutfilter(keysstring, showresponse)
					}
				}
			})
		}
	}

	fun storekeyswithoutfilter (keysstring: String, showresponse: Boolean = false) {
		//extrac keys
		var keys : ArrayList<DLKey> = ArrayList<DLKey>()
		try {
			keys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(keysstring).getJSONArray("PLCIRS")))
		}
		catch (e: JSONException) {e.printStackTrace()}
		try {
			keys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(keysstring).getJSONArray("keys")))
		}
		catch (e: JSONException) {e.printStackTrace()}
		
		//save keys
		mKeys.clear()
		for (acurrentlock in keys) {
			if (acurrentlock.deviceId.toUpperCase() != "BLOCKEDLOCK") { //filter out paywalls
				mKeys.add (acurrentlock)
			}
		}

		//derive the storage key from the resource string
		val refdrive : String = resources.getString(R.string.dana_blue).reversed()
		val part1 = refdrive.removeRange(0,5)
		val part2 = part1.removeRange(0,5)
		val part3 = part1.removeRange(5,part1.length)

		val encryptedUserString: String = AesCbcWithIntegrity.encrypt (keysstring, AesCbcWithIntegrity.keys(("LnzPr"+part3.reversed()+part2))).toString()
		val userPrefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
		val editor = userPrefs.edit()
		editor.putString("com.gallanor.danalockde.userkeys", encryptedUserString)
		editor.commit()
		
		refreshrecyclerView ()
	}

	fun gotoinapppurchase (lockstoblock: HashMap<String, String>) {
		var mLockstoblock : ArrayList<String> = ArrayList<String>()
		for (r in lockstoblock.entries) {
			mLockstoblock.add (r.key)
		}
		
		//bind lockstoblock array to IAP activity
		val intent3 = Intent(this@MainActivity, InAppPurchaseActivity::class.java)
		intent3.putExtra("lockstoblockarray", mLockstoblock as Serializable)
		startActivity(intent3)
	}
	fun refreshNODE() {
		//request the user's nodes with the stored token
		val userPrefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
		val encjwt : String = userPrefs.getString("com.gallanor.danalockde.usertoken", "") as String
		if (encjwt.length > 0) {
			//derive the storage key from the resource string
			val refdrive : String = resources.getString(R.string.dana_blue).reversed()
			val part1 = refdrive.removeRange(0,5)
			val part2 = part1.removeRange(0,5)
			val part3 = part1.removeRange(5,part1.length)

			val savedkey = AesCbcWithIntegrity.keys(("LnzPr"+part3.reversed()+part2))
			val jwt = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encjwt), savedkey)
			val url = danaserver + "/ekey/v3/nodes"
			val client = OkHttpClient()
			val request = Request.Builder().url(url).get().addHeader("Authorization", "Bearer "+jwt).build()
			client.newCall(request).enqueue(object : Callback {
				override fun onResponse(call: Call, response: Response) {
					response.close()
				}
				override fun onFailure(call: Call?, e: IOException?) {
					e!!.printStackTrace()
				}
			})
		}
	}
	fun refreshrecyclerView () {
		rVkeys.clear()
		findViewById<RecyclerView>(R.id.myrecyclerView).removeAllViews()
		findViewById<RecyclerView>(R.id.myrecyclerView).clearOnScrollListeners()
		findViewById<RecyclerView>(R.id.myrecyclerView).onFlingListener = null
		for (akey in mKeys) {
			rVkeys.add (akey.deviceId.toString())
		}
		if (rVkeys_selected >= rVkeys.size) {
			rVkeys_selected = maxOf(rVkeys.size - 1, 0)
		}
		findViewById<RecyclerView>(R.id.myrecyclerView).adapter = rVkeysAdapter(rVkeys)
		val snapHelper : SnapHelper = LinearSnapHelper()
		snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.myrecyclerView))
		val myLayoutManager : RecyclerView.LayoutManager = LinearLayoutManager (this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
		
		findViewById<RecyclerView>(R.id.myrecyclerView).setLayoutManager(myLayoutManager)
		
		//scroll back to the selected lock
		var preffsetbase : Int = deviceswidth / 100 * 18
		(myLayoutManager as LinearLayoutManager).scrollToPositionWithOffset ((rVkeys_selected), preffsetbase)
		changeOnNewLockSelect ()
		
		findViewById<RecyclerView>(R.id.myrecyclerView).addOnScrollListener (object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				
				rVkeys_selected = (myLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
				
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					val adjustedlock = snapHelper.findSnapView(myLayoutManager) ?: return
					val selectedposition : Int = myLayoutManager.getPosition(adjustedlock)
					rVkeys_selected = selectedposition
					changeOnNewLockSelect ()
				}
			}
		})
	}
	fun changeOnNewLockSelect () {
		if (rVkeys.isEmpty()) {
			findViewById<ImageView>(R.id.image_cloud).alpha = 0F
			findViewById<ImageButton>(R.id.btn_lockusers).setAlpha(0.3F)
			findViewById<ImageButton>(R.id.btn_locksettings).setAlpha(0.3F)
			findViewById<ImageButton>(R.id.btn_locklog).setAlpha(0.3F)
			return
		}
		
		findViewById<ImageButton>(R.id.btn_lockusers).setAlpha(1F)
		findViewById<ImageButton>(R.id.btn_locksettings).setAlpha(1F)
		findViewById<ImageButton>(R.id.btn_locklog).setAlpha(1F)
		findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_inactive)
		findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_inactive)
		findViewById<ImageView>(R.id.image_cloud).alpha = 0F
		
		//the selected index may be out of range
		var selecteddeviceid : String
		try {
			selecteddeviceid = rVkeys[rVkeys_selected]
		} catch (e: java.lang.Exception) {
			return
		}
		var selectedkey : DLKey? = null
		for (akey in mKeys) {
			if (akey.deviceId.toUpperCase() == selecteddeviceid.toUpperCase()) {selectedkey = akey}
		}
		
		if (selectedkey == null) {
			return
		}
		//check permissions
		if (selectedkey.permissions.canShare() == false) {
			findViewById<ImageButton>(R.id.btn_lockusers).setAlpha(0.3F)
		}
		if (selectedkey.permissions.canSeeLog() == false) {
			findViewById<ImageButton>(R.id.btn_locklog).setAlpha(0.3F)
		}
		
		//give timezone warning
		findViewById<ImageView>(R.id.TZ_statusindicator).alpha = 0F
		findViewById<TextView>(R.id.TZ_statusindicatortext).alpha = 0F
		try {
			val jsonobj:JSONObject = JSONObject (selectedkey.getJsonObjectAsString())
			if (jsonobj.has("timezone") && jsonobj.getString("timezone") == "") {
				findViewById<ImageView>(R.id.TZ_statusindicator).alpha = 1F
				findViewById<TextView>(R.id.TZ_statusindicatortext).alpha = 1F
			}
			if (jsonobj.has("link")) {
				val jsonobjlnkstring : String = jsonobj.getString("link")
				val jsonobjlnk:JSONObject = JSONObject (jsonobjlnkstring)
				if (jsonobjlnk.has("timezone") && jsonobjlnk.getString("timezone") == "") {
					findViewById<ImageView>(R.id.TZ_statusindicator).alpha = 1F
					findViewById<TextView>(R.id.TZ_statusindicatortext).alpha = 1F
				}
			}
		}
		catch (e: IOException) {e.printStackTrace()}
		catch (e: JSONException) {e.printStackTrace()}
		catch (e: NullPointerException) {e.printStackTrace()}
		
		//check if locally active
		if (mAllDevices_lastseen[selectedkey.deviceId.toUpperCase()] != null) {
			findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_active)
			findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_active)
		}
		else
		{
			//lock not in sight
			var locktobebecondedviacloud : Boolean = false
			if (selectedkey.permissions.canRemoteOperate()) {locktobebecondedviacloud = true}
			
			if (locktobebecondedviacloud) {
				findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_active)
				findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_active)
				findViewById<ImageView>(R.id.image_cloud).alpha = 1F
			}
			else
			{
				//check if locally reacheable (has addy and is in scanres)
				var locktobebecondedlocally : Boolean = false
				if (mAllDevices_MacAddress[selectedkey.deviceId.toUpperCase()] != null) {
					if (mAllDevices_ScanResult[selectedkey.deviceId.toUpperCase()] != null) {
						locktobebecondedlocally = true
					}
				}
				if (locktobebecondedlocally) {
					if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == true) {
						findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_active)
						findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_active)
					}
				}
				else
				{
					findViewById<ImageButton>(R.id.btn_lock).setImageResource(R.drawable.lock_button_inactive)
					findViewById<ImageButton>(R.id.btn_unlock).setImageResource(R.drawable.unlock_button_inactive)
				}
			}
		}
	}

    /*
     * Drives a screen that scans for Bluetooth LE advertisements and unlocks the lock behind the
     * selected key. The permission check leads into startBLEscanner, which starts a low-latency scan
     * only once Bluetooth is on and the activity is visible; bluetoothTurnedOn and bluetoothTurnedOff
     * restart or stop that scan and toggle the Bluetooth indicator. Per-device maps keyed by
     * upper-cased device id are aged out by checkifrefreshrycyclerview and read by unlocklock.
     * unlocklock resolves the selected key and chooses a remote, scanless or direct unlock. For a
     * direct unlock it checks for running services and the shared busy flag, then connects through the
     * shared BLE service.
     */



      /**
       * Asks for both location permissions at runtime on Android 6.0 and later, because BLE
       * scanning needs them. Older versions start scanning directly.
       */
      fun checkBTpermissions () {

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

              // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only
              // when both are granted. One missing permission gives -1 and two give -2.
              val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
              if (permissionCheck != 0) {//at least one location permission is missing
                  this.requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1001)
              }
              else//both permissions granted
              {
                  startBLEscanner()
              }
          }
          else {
              //no runtime permissions needed
              startBLEscanner()
          }
    }

    /**
     * Only request code 1001, the one used by checkBTpermissions, starts the scanner. Any other
     * code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1001 -> {
                var permissionsdenied = false

                // A single denied entry blocks the scan. An empty result array leaves the flag
                // false, so the scan starts anyway.
                for (i in grantResults)
                {
                    if (i == PackageManager.PERMISSION_DENIED)
                    {
                        permissionsdenied = true
                    }
                }

                if (permissionsdenied == false) {
                    startBLEscanner()
                }
            }
            else -> {

            }
        }
    }


    /**
     * Stops scanning and clears the lock-state and last-seen maps before the list is redrawn, so
     * no row keeps showing a lock as nearby.
     */
    fun bluetoothTurnedOff() {

        stopBLEscanner()

        mAllDevices_lockstate.clear()
        mAllDevices_lastseen.clear()

        if (findViewById<RecyclerView>(R.id.myrecyclerView).adapter != null) {
            findViewById<RecyclerView>(R.id.myrecyclerView).adapter!!.notifyDataSetChanged()

        }

        changeOnNewLockSelect()


        // The indicator is shown only when the adapter exists and really reports disabled.
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            val btstate = SoularCustomClass2.mBluetoothAdapter!!.isEnabled
            if (!btstate) {

                // show BT indicator = not functional:
                (findViewById<View>(R.id.BT_statusindicatortext) as TextView).alpha = 1f
                (findViewById<View>(R.id.BT_statusindicator) as ImageView).alpha = 1f
            }
        }
    }


    /**
     * Starts the scan again without stopping it first. The indicator is hidden and the selection
     * refreshed only when the adapter reports enabled.
     */
    fun bluetoothTurnedOn() {
        // dont stop BLE scan. simply scan again.
        startBLEscanner()
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            val btstate = SoularCustomClass2.mBluetoothAdapter!!.isEnabled
            if (btstate) {

                // hide BT indicator = functional:
                (findViewById<View>(R.id.BT_statusindicatortext) as TextView).alpha = 0f
                (findViewById<View>(R.id.BT_statusindicator) as ImageView).alpha = 0f

                changeOnNewLockSelect()
            }
        }
    }


    fun startBLEscanner() {

        if (SoularCustomClass2.mBluetoothAdapter != null) {
            // When Bluetooth is off, this only asks the user to turn it on and returns without
            // scanning. Scanning has to be started again by a later call.
            if (!SoularCustomClass2.mBluetoothAdapter!!.isEnabled) {
                val enableAdapter = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivity(enableAdapter)
                // do again once activity resumes. when user returns BT should be turned on now.
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // An invisible activity never starts a scan, even when Bluetooth is on and
                    // Lollipop or later is present.
                    if (activity_is_visible) {

                        mLEScanner = SoularCustomClass2.mBluetoothAdapter?.getBluetoothLeScanner()
                        settings = ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build()
                        // An empty filter list applies no filtering, so every advertisement nearby
                        // is reported to mScanCallback.
                        filters = ArrayList()
                        mLEScanner?.startScan(filters, settings, mScanCallback)
                        iscurrentlyscanning = true
                    }
                }
            }
        }
    }

    /**
     * Nothing happens when the adapter is missing or disabled, or below Lollipop.
     */
    fun stopBLEscanner () {
        if (SoularCustomClass2.mBluetoothAdapter != null) {

            var isenabled = false

            // Because the adapter was checked for null above, isenabled ends up equal to
            // isEnabled.
            if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                isenabled = false
            } else {
                isenabled = true
            }


            if (isenabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mLEScanner = SoularCustomClass2.mBluetoothAdapter?.getBluetoothLeScanner()
                    // The scanner is fetched again from the adapter, and the scan is stopped with
                    // the same mScanCallback that startBLEscanner passed in.
                    mLEScanner?.stopScan(mScanCallback)
                    iscurrentlyscanning = false
                }
            }
        }
    }


    /**
     * Ids are upper-cased before every lookup so that they match the case of the map keys.
     */
    fun checkifrefreshrycyclerview() {
        // drop the last-seen time of every key not seen for 30 sec or more, then refresh the list.
        for (i in mKeys) {
                if (mAllDevices_lastseen.get(i.deviceId.toUpperCase()) != null) {
                    val ts = mAllDevices_lastseen.get(i.deviceId.toUpperCase())!!
                    val now = Calendar.getInstance()
                    // Worked example: last seen at 100000 ms and now 131000 ms gives 31000, so the
                    // entry is removed. Now at 125000 ms gives 25000, so it is kept.
                    if ((now.getTimeInMillis() - ts) >= 30000) {
                        // last seen 30 sec ago or earlier
                        mAllDevices_lastseen.remove(i.deviceId.toUpperCase())
                    }
                }
        }

        if (findViewById<RecyclerView>(R.id.myrecyclerView).adapter != null) {
            findViewById<RecyclerView>(R.id.myrecyclerView).adapter!!.notifyDataSetChanged()

        }
    }


    /**
     * rVkeys must be non-null here: the !! throws if it was never set.
     */
    fun unlocklock() {

        if ((rVkeys!!.isEmpty())) {
            // Inform user that there isnt a key selected
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        // 1. get selected key
        var objectkey: DLKey? = null
        val selectedkey = rVkeys!![rVkeys_selected].toUpperCase()
        // Matching ignores case. If several keys share the id, the last one in mKeys wins.
        for (do_key in mKeys) {
            if (do_key.deviceId.toUpperCase() == selectedkey) {
                objectkey = do_key
            }
        }


        // 2.check if key exists
        if (objectkey == null) {
            // for some reason we coul not find the selected key
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }


        // 3.check if lock is associated with key
        var dlDevice: DLDevice? = mAllDevices.get(objectkey.deviceId.toUpperCase())
        // Without a known device, a remote-capable key goes through the confirmation dialog.
        // Otherwise the scanless unlock runs when both the MAC address and the scan result are
        // stored, and a toast is shown when either is missing.
        if (dlDevice == null) {


                if (objectkey!!.getPermissions().canRemoteOperate()) {
                    // open dialog to inform user that they are using remote access.
                    val remoteaccess_dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
                    remoteaccess_dialog.setTitle(resources.getString(R.string.remoteaccess))
                    remoteaccess_dialog.setMessage(resources.getString(R.string.remoteaccessopen))
                    remoteaccess_dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which -> })
                    // Only the positive button calls remoteunlock. The negative button's listener
                    // does nothing, and the dialog simply closes.
                    remoteaccess_dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.yesremoteunlock), DialogInterface.OnClickListener { dialog, which -> remoteunlock() })
                    remoteaccess_dialog.show()

                } else {


                    if ((mAllDevices_MacAddress[objectkey!!.deviceId.toUpperCase()] != null)
                            && (mAllDevices_ScanResult[objectkey!!.deviceId.toUpperCase()] != null)
                    ) {

                        // call unlock method that connects via Bleservice
                        unlocklock_withoutscan()

                    } else {
                        // for some reason we coul not find the selected key
                        Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()

                    }

                }

            return
        }

        // The MAC address comes from the key's id, but the scan data is looked up by the device's
        // own upper-cased id. Both go to dlDevice.touch before any connection checks.
        val lockconnectstring: String? = mAllDevices_MacAddress[objectkey.deviceId.toUpperCase()]

        var theDeviceId : String? = dlDevice.deviceId?.toUpperCase()


        // pass the lock's latest scan data and MAC address to the device
        dlDevice.touch(mAllDevices_DLBleScanData[theDeviceId], -70, lockconnectstring)


        // 4.check if bluetooth is activated
        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else {
            if (!SoularCustomClass2.mBluetoothAdapter!!.isEnabled()) {
                Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
                return
            }
        }


        // 5.check if already talking to a lock
        // ask to stop the autolock service first if it is running
        if (isMyServiceRunning(LocationTrackingService::class.java, this)) {

            // The method returns after asking, so the unlock must be tapped again once the other
            // service has stopped.
            AUinprogress_asktostop()

            return
        }


        // stop if widget service is running and ask to stop.
        if (isMyServiceRunning(WidgetService::class.java, this)) {

            // Same as above: nothing connects while this service is running.
            Widgetinprogress_asktostop()

            return
        }

        // stop if already connecting to a lock
        if (SoularCustomClass2.bluetoothLeEkeyService_busy) {

            // The busy flag is shared, so a connection started anywhere else blocks this one too.
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()

            return
        }


        // The flag is set before the animation and the connect call, so a second tap made
        // meanwhile hits the busy check above. This method never clears it.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true


        // show progress: loading screen for the schueco flavour, rotating lock icon otherwise
        if ("gerdalock" == "schueco") {
            showloading()
        } else {
            // The animation needs a bound view holder at the selected position. A row scrolled off
            // screen returns null, and then no animation is shown.
            if (findViewById<RecyclerView>(R.id.myrecyclerView) != null) {
                if (findViewById<RecyclerView>(R.id.myrecyclerView)!!.adapter != null) {

                    if (findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected) != null) {
                        if (findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected).itemView != null) {
                            try {
                                val itemholder = findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected)
                                // Any failure while finding or animating the icon is swallowed, so
                                // the unlock goes ahead without the animation.
                                val buttonimg = itemholder.itemView.findViewById<ImageView>(com.gallanor.gerdalock.R.id.lockstatus) as ImageView

                                // Rotates the lock icon from 0 to -270 degrees over 2000 ms,
                                // speeding up slightly along the way.
                                ObjectAnimator.ofFloat(buttonimg, View.ROTATION, 0f, -270f).apply {
                                    duration = 2000
                                    interpolator = AccelerateInterpolator(0.2f)
                                    start()
                                }

                            } catch (e: Exception) {

                            }
                        }
                    }


                }
            }
        }


        // Called after the busy flag is set and before the connect call.
        connectToLockProgressStarted()


        // 6. connect to the lock
        mService = SoularCustomClass2.bleService


        // mService is copied from the shared service. If that is null, the safe call skips the
        // connection, but the busy flag stays set.
        mService?.bleConnect(dlDevice.getMacAddress(), objectkey.getType(), 2, UnlockBleCallback(this, dlDevice, Ref.ObjectRef<DLKey>().apply { element = objectkey }))
    }


    /*
     * Unlocks the selected lock either over Bluetooth LE through the shared service or remotely
     * through an HTTP request. Both Bluetooth paths work the same way. They map the selected list
     * entry to a DLKey from mKeys and update a DLDevice with scan data and a MAC address from the
     * companion maps. They then check the adapter, the two background services and the shared busy
     * flag, animate the row's status icon and pass a connect callback to bleConnect. The remote path
     * reads the saved username and encrypted token, decrypts the token and posts an empty JSON body
     * with it as a bearer token.
     */


/**
 * Connects using a ScanResult cached earlier instead of starting a scan. Each missing piece (no
 * keys, no matching key, no device, no cached result or record, unparseable record) ends the
 * method with a Toast naming it.
 */
fun unlocklock_withoutscan()
{
    if(rVkeys.isEmpty())
    {
        Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        return
    }
    // Only emptiness is checked, so rVkeys_selected must already be within the list's range.
    val mEkeysStr_selectedLock = rVkeys[rVkeys_selected]

    var key: DLKey? = null
    // The loop does not stop at a match, so with duplicate ids the last matching key is used.
    for (k in mKeys){
        val k1 = k!!.deviceId.toUpperCase()
        val k2 = mEkeysStr_selectedLock.toUpperCase()
        if(k1==k2) key = k
    }

    // The null branch returns from the whole method, which lets key be used as non-null below.
    val dlDevice_temp = if (key == null) {
        Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
        return
    } else {
        DLDevice.getDevice(key)
    }

    if(dlDevice_temp==null)
    {
        Toast.makeText(this, "dlDevice_temp == null", Toast.LENGTH_SHORT).show()
        return
    }

    val result = mAllDevices_ScanResult[key.deviceId.toUpperCase()]
    if(result==null)
    {
        Toast.makeText(this, "result == null", Toast.LENGTH_SHORT).show()
        return
    }
    if(result.scanRecord==null)
    {

        Toast.makeText(this, "result.scanRecord == null", Toast.LENGTH_SHORT).show()
        return
    }
    // The advertisement bytes are parsed fresh from the cached result rather than taken from
    // mAllDevices_DLBleScanData.
    val mDLBleScanData_temp = DLBleScanData.parseData(result.scanRecord!!.bytes,result.device)

    if(mDLBleScanData_temp==null)
    {
        Toast.makeText(this, "mDLBleScanData_temp == null", Toast.LENGTH_SHORT).show()
        return
    }
    val mac_addresse = mAllDevices_MacAddress[key.deviceId.toUpperCase()]
    val rssi = -70
    val mDLBleScanData_after = mAllDevices_DLBleScanData[dlDevice_temp!!.deviceId?.toUpperCase()]
    // Updates the device with the parsed data, the fixed rssi value and the cached MAC, which is
    // null when the map has no entry for the id.
    dlDevice_temp!!.touch(mDLBleScanData_temp, rssi!!,mac_addresse)


    // These checks run after touch, so an attempt rejected here still leaves the device updated.
    if (SoularCustomClass2.mBluetoothAdapter == null) {
        Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
        return
    } else if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
        Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
        return
    }

    // While either background service is running, control passes to its ask-to-stop method and no
    // connection is started.
    if (isMyServiceRunning(
                    LocationTrackingService::class.java,
                    this
            )
    ) {
        AUinprogress_asktostop()
        return
    } else if (isMyServiceRunning(
                    WidgetService::class.java,
                    this
            )
    ) {
        Widgetinprogress_asktostop()
        return


    } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
        Toast.makeText(
                this,
                "Service Busy. App is still trying to connect to a lock",
                Toast.LENGTH_SHORT
        ).show()
        return
    }

    // Set only after every check has passed; from then on both unlock methods refuse to start, and
    // neither method here clears it.
    SoularCustomClass2.bluetoothLeEkeyService_busy = true

    if("gerdalock"=="schueco") {
        showloading()
    } else {
        // The animation needs the selected row's view holder, which
        // findViewHolderForAdapterPosition returns only for rows that are currently laid out.
        if(findViewById<RecyclerView>(R.id.myrecyclerView)!=null && findViewById<RecyclerView>(R.id.myrecyclerView).adapter!=null
                && findViewById<RecyclerView>(R.id.myrecyclerView)?.findViewHolderForAdapterPosition(rVkeys_selected)!=null
                && findViewById<RecyclerView>(R.id.myrecyclerView)?.findViewHolderForAdapterPosition(rVkeys_selected)!!.itemView!=null) {


            try {
                // Rotate the lock status icon of the selected key while connecting
                val actionbutton:ImageView = findViewById<RecyclerView>(R.id.myrecyclerView)?.findViewHolderForAdapterPosition(rVkeys_selected)!!.itemView.findViewById<View>(com.gallanor.gerdalock.R.id.lockstatus) as ImageView
                // Rotates the icon from 0 to -270 degrees over 2000 ms; any exception is swallowed
                // so the connect still goes ahead.
                val oa1 = ObjectAnimator.ofFloat(actionbutton, View.ROTATION, 0f,-270f)
                oa1.interpolator = AccelerateInterpolator(0.2f)
                oa1.duration = 2000
                oa1.start()
            } catch (e: Exception) {
            }
        }
    }



    connectToLockProgressStarted()

    mService = SoularCustomClass2.bleService
    // The callback gets the activity, device and key so it can act on the connect result.
    mService?.bleConnect(
            dlDevice_temp!!.macAddress, key.type,
            2, UnlockWithoutScanConnectListener(this,dlDevice_temp,Ref.ObjectRef<DLKey>().apply { element = key }))

}

/**
 * Variant for V3 keys only. It takes the DLDevice and scan data cached in the companion maps
 * instead of parsing a ScanResult, and any other key type makes it do nothing.
 */
fun unlocklock_withoutspring()
{
    if(rVkeys.isEmpty())
    {
        Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        return
    }
    var mEkeysStr_selectedLock = rVkeys[rVkeys_selected]


    var key: DLKey? = null
    for (k in mKeys){
        if(k!!.deviceId.toUpperCase()==mEkeysStr_selectedLock.toUpperCase()) key = k
    }
    if (key == null)
    {
        Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
        return
    }

    // Key types are compared by enum name; a non-V3 key falls through without a message.
    if(key?.type?.name == DLKey.DLKeyType.V3.name)
    {
        var cs: DLDevice
        // A missing device makes !! throw, which is caught and ends the method without a Toast.
        try {
            cs = mAllDevices[key.deviceId.toUpperCase()]!!
        } catch(e: java.lang.Exception) {
            return
        }
        val mac_addresse = mAllDevices_MacAddress[key.deviceId.toUpperCase()]
        val rssi = -70
        // The scan data passed here is whatever is cached for the upper-cased id and is null when
        // there is no entry.
        cs!!.touch(mAllDevices_DLBleScanData[cs!!.deviceId?.toUpperCase()], rssi!!,mac_addresse)


        if (SoularCustomClass2.mBluetoothAdapter == null) {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        } else if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        if (isMyServiceRunning(
                        LocationTrackingService::class.java,
                        this
                )
        ) {
            AUinprogress_asktostop()
            return
        } else if (isMyServiceRunning(
                        WidgetService::class.java,
                        this
                )
        ) {
            Widgetinprogress_asktostop()
            return


        } else if (SoularCustomClass2.bluetoothLeEkeyService_busy) {
            Toast.makeText(
                    this,
                    "Service Busy. App is still trying to connect to a lock",
                    Toast.LENGTH_SHORT
            ).show()
            return
        }
        SoularCustomClass2.bluetoothLeEkeyService_busy = true

        if("gerdalock"=="schueco") {
            showloading()
        } else {
            if(findViewById<RecyclerView>(R.id.myrecyclerView)!=null && findViewById<RecyclerView>(R.id.myrecyclerView).adapter!=null
                    && findViewById<RecyclerView>(R.id.myrecyclerView)?.findViewHolderForAdapterPosition(rVkeys_selected)!=null
                    && findViewById<RecyclerView>(R.id.myrecyclerView)?.findViewHolderForAdapterPosition(rVkeys_selected)!!.itemView!=null) {


                try {
                    // Rotate the lock status icon of the selected key while connecting
                    val actionbutton:ImageView = findViewById<RecyclerView>(R.id.myrecyclerView)?.findViewHolderForAdapterPosition(rVkeys_selected)!!.itemView.findViewById<View>(com.gallanor.gerdalock.R.id.lockstatus) as ImageView
                    val oa1 = ObjectAnimator.ofFloat(actionbutton, View.ROTATION, 0f,-270f)
                    oa1.interpolator = AccelerateInterpolator(0.2f)
                    oa1.duration = 2000
                    oa1.start()
                } catch (e: Exception) {
                }
            }
        }



        connectToLockProgressStarted()

        mService = SoularCustomClass2.bleService

        // Same connect call as the scan-less path, with cs supplying the MAC and the Wito spring
        // callback handling the result.
        mService?.bleConnect(
                cs.macAddress, key.type,
                2, UnlockLockConnectCallback(this,cs,Ref.ObjectRef<DLKey>().apply { element = key }))


    }

}

    /**
     * Unlocks through the server rather than Bluetooth, and returns silently when no username or
     * token is saved.
     */
    fun remoteunlock()
    {

        val mEkeysStr_selectedLock = rVkeys[rVkeys_selected]

        var mSharedPreferences = getSharedPreferences("myprefs",
                Context.MODE_PRIVATE
        )
        var username = mSharedPreferences.getString("com.gallanor.danalockde.userusername","")
        if(username.length<1)
        {
            return
        }
        var usertoken = mSharedPreferences.getString("com.gallanor.danalockde.usertoken","")
        if(usertoken.length<1)
        {
            return
        } else {
            // Derive the key for the stored user token from the dana_blue resource
            var danablue: String = resources.getString(R.string.dana_blue)
            var reversebl = danablue.reversed()

            // Drops the first five characters of the reversed string. danablue2 drops five more,
            // while danablue3 keeps the first five of danablue1, turned back to forward order. The
            // key text is the fixed prefix followed by danablue3 and then danablue2.
            var danablue1: String = reversebl.removeRange(0,5)
            var danablue2: String = danablue1.removeRange(0,5)
            var danablue3: String = danablue1.removeRange(5,danablue1.length)
            danablue3 = danablue3.reversed()
            danablue = "LnzPr"+danablue3+danablue2

            val cipherTextAndIv: AesCbcWithIntegrity.CipherTextIvMac

            var dlissecretkey = AesCbcWithIntegrity.keys(danablue)

            // The saved token is held in the string form of CipherTextIvMac and is parsed back
            // before decryption.
            cipherTextAndIv = AesCbcWithIntegrity.CipherTextIvMac(usertoken)

            var ret_decrypt = AesCbcWithIntegrity.decryptString(cipherTextAndIv, dlissecretkey)

            val client = OkHttpClient()

            val JSON = MediaType.parse("application/json; charset=utf-8")
            val json = JSONObject()
            val body = RequestBody.create(JSON, json.toString())

            // The lock id is the selected list entry, inserted as it stands without upper-casing.
            val URL = danaserver+"/ekey/v3/locks/"+mEkeysStr_selectedLock+"/unlock"

            val request = Request.Builder().url(URL).post(body).addHeader("Authorization","Bearer "+ret_decrypt).build()

            // The loading view is shown before the call is queued. enqueue runs the request off
            // the main thread and hands the response or failure to remoteunlockCallback.
            showloading()


            client.newCall(request).enqueue(remoteunlockCallback(this))

        }
    }




    /*
     * Starts a lock action for the key selected in the list, in one of three ways: over Bluetooth
     * using a device found by a scan, over Bluetooth using a device rebuilt from a stored scan result,
     * or through a server request when the key allows remote operation. The shared maps in the
     * companion object are keyed by the upper-cased device id and are read, never written, by the
     * methods here. Both Bluetooth paths run the same gates in the same order, set the shared busy
     * flag, start a rotation animation on the selected row, then hand the result to a callback object
     * passed to bleConnect. The remote path decrypts a stored token and posts an asynchronous HTTP
     * request whose response goes to its own callback object.
     */

            /**
             * Locks the selected lock: resolves the key, then either falls back to stored scan
             * data, offers a remote lock, or connects over Bluetooth to the scanned device.
             */
            fun locklock() {
                var trykey: Boolean = false
                var trykeyfinal = 0
                var lockmac: String? = null
                // Guards the get call below, which would throw on an empty list.
                if (rVkeys.isEmpty()) {
                    Toast.makeText(this, "rVKey.isEmpty",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                var tempkeystring = rVkeys.get(rVkeys_selected)

                var key: DLKey? = null
                // There is no break, so if several keys share a device id, the last one in mKeys
                // wins; "ab12" in the list matches a key with deviceId "AB12".
                for (dlKey in mKeys) {
                    if (dlKey.deviceId.toUpperCase() == tempkeystring.toUpperCase()) {
                        key = dlKey
                    }
                }
                if (key == null ) {
                    Toast.makeText(this, "Key == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // A missing scanned device leads to the stored-data fallback or the remote-lock
                // dialog, never to a Bluetooth connect from this method.
                val dlDevice: DLDevice? = mAllDevices.get(key!!.deviceId.toUpperCase())
                if (dlDevice == null) {
                    // Keys without remote permission can only be tried with stored scan data; keys
                    // with it get the dialog below instead.
                    if (!key.permissions.canRemoteOperate()) {
                        // without a device from the scan, fall back to the stored scan result
                        trykey = mAllDevices_MacAddress.get(key!!.deviceId.toUpperCase()) != null && mAllDevices_ScanResult.get(key!!.deviceId.toUpperCase()) != null
                        // Becomes 1 only when both the MAC map and the ScanResult map hold the
                        // device id; one missing entry gives 0 and a toast.
                        trykeyfinal = if (trykey) {
                            1
                        } else {
                            0
                        }
                        if (trykeyfinal == 1) {
                            locklock_withoutscan()
                        } else {
                            Toast.makeText(this, "dlDevice == null",
                                Toast.LENGTH_SHORT).show()
                        }
                        return
                    }
                    // Asks the user to confirm a lock over the network; positive calls remotelock,
                    // which relies on the same non-empty rVkeys checked above.
                    val al: android.app.AlertDialog =          android.app.AlertDialog.Builder(    this, R.style.CustomAlertDialog).create()
                    al.setTitle(resources.getString(R.string.remoteaccess))
                    al.setMessage(resources.getString(R.string.remoteaccessclose))
                    al.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                        resources.getString(R.string.cancel), LockNoOpClickListener)

                    al.setButton(AlertDialog.BUTTON_POSITIVE,
                        resources.getString(R.string.yesremotelock),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                remotelock()
                            }
                        })

                    al.show()
                    return
                }
                // May be null when no MAC was stored; it is passed to touch as is.
                lockmac = mAllDevices_MacAddress.get(key!!.deviceId.toUpperCase())

                // Runs before the adapter, service and busy checks, so the device is updated even
                // when one of those checks then stops the attempt.
                dlDevice!!.touch(mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()], -70, lockmac)

                // Gates run in a fixed order: adapter present, adapter on, no location service, no
                // widget service, not busy; the first failing one shows its message and returns.
                if (SoularCustomClass2.mBluetoothAdapter == null) {
                    Toast.makeText(this, "mBluetoothAdapter == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                    Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // A running location service or widget service is reported with a prompt to stop
                // it, and no connection is made.
                if (isMyServiceRunning(
                        LocationTrackingService::class.java,
                        this
                    )
                ) {
                    AUinprogress_asktostop()
                    return
                }


                if (isMyServiceRunning(
                        WidgetService::class.java,
                        this
                    )
                ) {
                    Widgetinprogress_asktostop()
                    return
                }
                // Refuses a second attempt while one is under way, so two connects never overlap.
                if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
                    var longToast = Toast.makeText(this,
                        "Service Busy. App is still trying to connect to a lock",
                        Toast.LENGTH_SHORT)
                    longToast.show()
                    return
                }
                // Set only after every gate passed and before connecting, so a tap during this
                // attempt hits the check above.
                SoularCustomClass2.bluetoothLeEkeyService_busy = true

                // The two literals differ, so this compares false and only the animation branch
                // runs.
                if ("brandalpha" == "brandbeta") {
                    showloading()
                }
                else{
                    // findViewHolderForAdapterPosition returns null for a row that is not laid
                    // out, so an off-screen selected row gets no animation.
                    if (this.findViewById<RecyclerView>(R.id.myrecyclerView) != null) {
                        if (findViewById<RecyclerView>(R.id.myrecyclerView).adapter != null) {
                            if (findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected) != null) {
                                if (findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected).itemView != null) {


                                    try {
                                    // rotates 270 degrees from 0
                                    val objectAnimator = ObjectAnimator.ofFloat(
                                        findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected).itemView.findViewById<View>(com.gallanor.gerdalock.R.id.lockstatus) as ImageView,
                                        View.ROTATION,
                                        0f,
                                        270f
                                    )
                                    // A 2000 ms turn from 0 to 270 degrees, starting slowly with
                                    // an acceleration factor of 0.2; any exception is swallowed,
                                    // so the lock attempt goes on without animation.
                                    objectAnimator.duration = 2000
                                    objectAnimator.interpolator = AccelerateInterpolator(0.2f)
                                    objectAnimator.start()
                                    }
                                    catch (e:Exception){}
                                }
                            }
                        }
                    }
                }


                connectToLockProgressStarted()

                // When no service is returned, no connect is started.
                mService = SoularCustomClass2.getBleService()
                if (mService != null) {
                    // Connects to the scanned device's MAC with the key's type;
                    // LockConnectCallback receives the activity, the device and the key to
                    // continue once connected.
                    mService?.bleConnect(
                        dlDevice?.macAddress,
                        key?.type,
                        2,
                        LockConnectCallback(
                            this,
                            dlDevice,
                            Ref.ObjectRef<DLKey?>().apply { element = key }
                        )
                    )
                }
        }


            /**
             * Locks without a live scan: rebuilds the device from the key and the scan data from
             * the stored ScanResult, then follows the same gates and connect steps as locklock.
             */
            fun locklock_withoutscan() {
                if (rVkeys.isEmpty()) {
                    Toast.makeText(this, "rVKey.isEmpty",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                var tempkeystring = rVkeys.get(rVkeys_selected)

                var key: DLKey? = null
                for (dlKey in mKeys) {
                    if (dlKey.deviceId.toUpperCase() == tempkeystring.toUpperCase()) {
                        key = dlKey
                    }
                }
                if (key == null) {
                    Toast.makeText(this, "Key == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // Creates the device from the key alone, since no scanned DLDevice exists for it.
                val dlDevice_temp: DLDevice = DLDevice.getDevice(key)
                if (dlDevice_temp == null) {
                    Toast.makeText(this, "dlDevice_temp == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }

                // The ScanResult must exist and carry a scan record, because its raw bytes are
                // parsed next.
                var result: ScanResult? =
                    mAllDevices_ScanResult.get(key.deviceId.toUpperCase())

                if (result == null) {
                    Toast.makeText(this, "result == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                if (result.scanRecord == null) {
                    Toast.makeText(this, "result.scanRecord == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }

                // build the scan data from the stored scan result instead of a fresh scan
                val mDLBleScanData_temp: DLBleScanData? = DLBleScanData.parseData(result.scanRecord!!.bytes, result.device)
                // A null parse means the stored bytes could not be turned into scan data, and the
                // attempt stops.
                if (mDLBleScanData_temp == null) {
                    Toast.makeText(this, "mDLBleScanData_temp == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }

                var lockmac =
                    mAllDevices_MacAddress.get(key!!.deviceId.toUpperCase())

                // The freshly parsed data takes the place of the scanned data that locklock
                // passes.
                dlDevice_temp?.touch(
                    mDLBleScanData_temp,
                    -70,
                    lockmac
                )


                if (SoularCustomClass2.mBluetoothAdapter == null) {
                    Toast.makeText(this, "mBluetoothAdapter == null",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
                    Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                if (isMyServiceRunning(
                        LocationTrackingService::class.java,
                        this
                    )
                ) {
                    AUinprogress_asktostop()
                    return
                }
                if (isMyServiceRunning(
                        WidgetService::class.java,
                        this
                    )
                ) {
                    Widgetinprogress_asktostop()
                    return
                }
                if (SoularCustomClass2.bluetoothLeEkeyService_busy == true) {
                    var longToast = Toast.makeText(this,
                        "Service Busy. App is still trying to connect to a lock",
                        Toast.LENGTH_SHORT)
                    longToast.show()
                    return
                }
                // Same rule as in locklock: set after every gate, before connecting.
                SoularCustomClass2.bluetoothLeEkeyService_busy = true

                if ("brandalpha" == "brandbeta") {
                    showloading()
                }
                else{
                    if (this.findViewById<RecyclerView>(R.id.myrecyclerView) != null) {
                        if (findViewById<RecyclerView>(R.id.myrecyclerView).adapter != null) {
                            if (findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected) != null) {
                                if (findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected).itemView != null) {


                                    // Same timing as in locklock but turning to -270, the opposite
                                    // direction.
                                    try {
                                        // rotates -270 degrees from 0
                                        val objectAnimator = ObjectAnimator.ofFloat(
                                            findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(rVkeys_selected).itemView.findViewById<View>(com.gallanor.gerdalock.R.id.lockstatus) as ImageView,
                                            View.ROTATION,
                                            0f,
                                            -270f
                                        )
                                        objectAnimator.duration = 2000
                                        objectAnimator.interpolator = AccelerateInterpolator(0.2f)
                                        objectAnimator.start()
                                    }
                                    catch (e:Exception){}
                                }
                            }
                        }
                    }
                }


                connectToLockProgressStarted()

                mService = SoularCustomClass2.getBleService()
                if (mService != null) {
                    // BleConnectCallback receives the rebuilt device and the key to
                    // continue the connection.
                    mService?.bleConnect(
                        dlDevice_temp?.macAddress,
                        key?.type,
                        2,
                        BleConnectCallback(
                            this,
                            dlDevice_temp,
                            Ref.ObjectRef<DLKey?>().apply { element = key }
                        )
                    )
                }
            }

        /**
         * Sends a lock request for the selected key to the server; it proceeds only when a
         * username and a token are stored, and otherwise returns without any message.
         */
        fun remotelock() {
                            var keyId = rVkeys.get(rVkeys_selected)
                            var userToken = ""

                            val prefs: SharedPreferences =
                                getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            // Both preferences must be non-empty; an empty default from a missing
                            // entry ends the method silently.
                            var value = prefs.getString("com.gallanor.danalockde.userusername", "")
                            if (value!!.length > 0) {
                                userToken =
                                    prefs.getString("com.gallanor.danalockde.usertoken", "")!!
                                if (userToken.length > 0) {
                                    // key for the stored user token, built from the dana_blue resource
                                    var danablue =
                                        resources.getString(R.string.dana_blue).reversed().toString()
                                            .removeRange(0, 5).toString()
                                    // With a made-up resource "0123456789ABCDEF", the reversed
                                    // string minus five characters is "A9876543210", so this end
                                    // part is "543210"; the resource needs at least ten characters
                                    // or removeRange throws.
                                    val danablueEnd =
                                        danablue.removeRange(0, 5).toString()
                                    // In the same example, the first five characters "A9876"
                                    // reversed give "6789A".
                                    val danablueStart =
                                        danablue.removeRange(5, danablue.length).toString()
                                            .reversed().toString()
                                    // In the example the result is the fixed prefix followed by
                                    // "6789A" and "543210".
                                    danablue = "LnzPr" + danablueStart + danablueEnd

                                    // The derived string yields the keys that decrypt the stored
                                    // token.
                                    var json_keyResult_keys =
                                        AesCbcWithIntegrity.keys(danablue)
                                    // The stored preference holds the token encrypted; decrypting
                                    // it gives the bearer token sent in the header.
                                    var    json_keyResult_1secure = AesCbcWithIntegrity.decryptString(
                                        AesCbcWithIntegrity.CipherTextIvMac(userToken),
                                        json_keyResult_keys
                                    )

                                    // The request body is an empty JSON object, "{}"; the lock id
                                    // travels in the URL.
                                    val obj = JSONObject()
                                    val JSON: MediaType? =
                                        MediaType.parse("application/json; charset=utf-8")
                                    val requestBodyForPostJ: RequestBody =
                                        RequestBody.create(JSON, obj.toString())
                                    // keyId is the raw list entry, so its case is not changed for
                                    // the URL.
                                    var url =
                                        danaserver + "/ekey/v3/locks/" + keyId + "/lock"
                                    val client = OkHttpClient()

                                    val request: Request = Request.Builder()
                                        .url(url)
                                        .post(requestBodyForPostJ)
                                        .addHeader("Authorization", "Bearer " + json_keyResult_1secure)
                                        .build()

                                    // Shown before the call is queued; the response handler
                                    // receives the activity to act on the result.
                                    showloading()

                                    var call = client.newCall(request)

                                    // enqueue runs the request on OkHttp's own threads, so
                                    // RemoteLockCallback is called off the main thread.
                                    call.enqueue(RemoteLockCallback(this))
                                }
                            }

                        }


    /*
     * Runs the lock screen's background work: it asks the user before stopping the tracking or widget
     * service, dims the lock and unlock buttons while a lock connection runs, and sends events to two
     * servers. sendlog, sendpushevent and getaliasdict share one preparation step. Each reads the
     * saved username and encrypted token from the "myprefs" preferences and does nothing if either is
     * empty. It then decrypts the token with AesCbcWithIntegrity and enqueues an OkHttp request whose
     * callback runs later, off the calling thread. getaliasdict writes its results back into the same
     * preferences under the allmacs and aliasdict keys.
     */
    /**
     * All dialogs are built with this activity as their owner, but their text comes from
     * SoularCustomClass2.mContext, so that context must be set before any dialog method is called.
     */


    /**
     * The negative button has an empty listener, so choosing to keep tracking only closes the
     * dialog.
     */
    fun AUinprogress_asktostop() {
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
        dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.AUinprogress))
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.keepAU),
            DialogInterface.OnClickListener { _, _ -> }
        )
        // Only this button stops LocationTrackingService; both SDK branches make the same
        // stopService call.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.cancelAU),
            DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(this, LocationTrackingService::class.java)
                if (Build.VERSION.SDK_INT < 26) {
                    stopService(intent)
                } else {
                    stopService(intent)
                }
            }
        )
        dialog.show()
    }

    /**
     * Works like AUinprogress_asktostop, but with the widget strings and WidgetService.
     */
    fun Widgetinprogress_asktostop() {
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
        dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.WIDGETinprogress))
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.keepWIDGET),
            DialogInterface.OnClickListener { _, _ -> }
        )
        // Choosing to cancel stops WidgetService; both SDK branches below run the same call.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.cancelWIDGET),
            DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(this, WidgetService::class.java)
                if (Build.VERSION.SDK_INT < 26) {
                    stopService(intent)
                } else {
                    stopService(intent)
                }
            }
        )
        dialog.show()
    }

    /**
     * Call this before a lock connection starts and connectToLockProgressDone after it ends; the
     * two set opposite values for the scanner, the button alpha and UiIsBlocked.
     */
    fun connectToLockProgressStarted() {
        stopBLEscanner()
        var buttonlock = findViewById(R.id.btn_lock) as ImageButton
        // An alpha of 0.5 only dims the button; it stays enabled, so nothing here blocks a tap.
        buttonlock.alpha = 0.5f
        var buttonunlock = findViewById(R.id.btn_unlock) as ImageButton
        buttonunlock.alpha = 0.5f
        UiIsBlocked = true
    }

    /**
     * Undoes connectToLockProgressStarted and puts both buttons back to full opacity.
     */
    fun connectToLockProgressDone() {
        // The scanner is restarted only when this app's process is in the foreground, so a
        // connection that ends while the app is in the background leaves scanning stopped.
        if (appInForeground(this)) startBLEscanner()
        var buttonlock = findViewById(R.id.btn_lock) as ImageButton
        buttonlock.alpha = 1f
        var buttonunlock = findViewById(R.id.btn_unlock) as ImageButton
        buttonunlock.alpha = 1f
        UiIsBlocked = false
    }

    /**
     * Returns false when the system gives back a null process list or when no process named after
     * this package has IMPORTANCE_FOREGROUND.
     */
    fun appInForeground(context: Context): Boolean {
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        if (runningProcesses != null) {
            for (processInfo in runningProcesses) {
                if (processInfo.processName == context.packageName && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * The batterylevel argument is used only when neither the shared map nor the stored map has a
     * level for mac.
     */
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int, unlatchcount: Int, locktime: Int, tries: Int = 0) {
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs!!.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.length > 0) {
            val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
            if (usertoken.length > 0) {
                // The key is built from the reversed resource string by cutting it. For example,
                // if the reversed string has 20 characters, enc_secret_key is characters 5 to 19,
                // enc_secret_iv is characters 10 to 19, and enc_secret_hmac_key is characters 5 to
                // 9.
                val keyshashed = resources.getString(R.string.dana_blue).reversed()!!
                var enc_secret_key = keyshashed.removeRange(0, 5)
                var enc_secret_iv = enc_secret_key.removeRange(0, 5)
                var enc_secret_hmac_key = enc_secret_key.removeRange(5, enc_secret_key.length)
                // The password passed to keys() is the fixed prefix, then the 5-character slice
                // reversed, then the iv slice. sendpushevent and getaliasdict derive it the same
                // way, so all three must stay identical.
                val secret_keys = AesCbcWithIntegrity.keys("LnzPr" + enc_secret_hmac_key.reversed() + enc_secret_iv)
                var token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                    secret_keys
                )
                // The map is keyed in upper case, so mac is upper-cased for this lookup, while the
                // request URL below uses mac as given.
                var batterylev = mAllDevices_BatteryLevel.get(mac.toUpperCase())
                if (batterylev == null) {
                    val gson = Gson()
                    // fall back to the battery levels stored in the preferences
                    var battlevels : HashMap<String, String> = HashMap<String, String>()
                    var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    // The stored value is a JSON object of MAC to level text; an empty value
                    // leaves battlevels empty.
                    var battlevelstemp = prefs!!.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")!!
                    if (battlevelstemp!!.length>0) {
                        val type = object : TypeToken<HashMap<String, String?>>() {}.getType()
                        battlevels = gson.fromJson(battlevelstemp, type)
                    }
                    for ((key,value) in battlevels!!) {
                        // Stored keys are copied as they are, so the lookup below finds a level
                        // only if it was stored under an upper-case key. A non-numeric or null
                        // value makes parseInt throw.
                        mAllDevices_BatteryLevel.put(key, Integer.parseInt(value))
                    }
                    batterylev = mAllDevices_BatteryLevel.get(mac.toUpperCase())
                    if (batterylev == null)
                        batterylev = batterylevel
                }
                // Nested so that the body is {"log": {...}} with the seven fields; batterylev
                // replaces the caller's battery level.
                var jsonparams = JSONObject(mapOf("log" to mapOf("mac" to mac, "eventid" to eventid, "batterylevel" to batterylev, "errorcount" to errorcount, "latchcount" to latchcount, "unlatchcount" to unlatchcount, "locktime" to locktime)))
                var body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (jsonparams.toString())
                )
                // danaserver is a base URL with no trailing slash; mac becomes a path segment.
                val server = danaserver+"/ekey/v3/devices/"+mac+"/activities"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(server)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + token)
                    .build()
                // enqueue returns at once; both callbacks run later on an OkHttp thread.
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (BuildConfig.DEBUG)
                            Log.d("sendlogCallback", "onFailure:" + call.toString())
                        if (BuildConfig.DEBUG)
                            Log.d("sendlogCallback", "sending log failed. retrying...")
                        // On an I/O failure, sendlog is called again with the original arguments
                        // after 10 s, which repeats the preference reads, the decryption and the
                        // battery lookup. After five more tries the entry is given up.
                        if (tries < 5)
                            Handler(Looper.getMainLooper()).postDelayed({ sendlog(mac, eventid, batterylevel, errorcount, latchcount, unlatchcount, locktime, tries + 1) }, 10000)
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Only 204 No Content counts as success; any other code is just logged in
                        // debug builds and not retried.
                        if (response.code()==204) {
                            if (BuildConfig.DEBUG)
                                Log.d("senlog response", "ok: " + response.code().toString())
                        } else
                            if (BuildConfig.DEBUG)
                                Log.d("senlog response", "error: "+response.code().toString())
                    }
                })

            }
        }
    }

    /**
     * Unlike sendlog, the decrypted token goes in the JSON body rather than in an Authorization
     * header.
     */
    fun sendpushevent(lock: String, lockname: String, event: String) {
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs!!.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.length > 0) {
            val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
            if (usertoken.length > 0) {
                // decrypt token
                val keyshashed = resources.getString(R.string.dana_blue).reversed()!!
                var enc_secret_key = keyshashed.removeRange(0, 5)
                var enc_secret_iv = enc_secret_key.removeRange(0, 5)
                var enc_secret_hmac_key = enc_secret_key.removeRange(5, enc_secret_key.length)
                val secret_keys = AesCbcWithIntegrity.keys("LnzPr" + enc_secret_hmac_key.reversed() + enc_secret_iv)
                var token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                    secret_keys
                )
                //send push event

                val usernamedotreplaced = username.replace(".", "%2E").toUpperCase()
                // The username is sent with every "." replaced by "%2E" and then upper-cased, for
                // example "a.b" becomes "A%2EB".
                val jsonparams = mapOf("username" to usernamedotreplaced, "token" to token, "lock" to lock, "lockname" to lockname, "event" to event)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (JSONObject(jsonparams)).toString()
                )
                // firebaseserver must end with a slash, because the endpoint name is appended
                // directly.
                val server = firebaseserver+"sendpushevent"
                val request = Request.Builder()
                    .url(server)
                    .post(body)
                    .build()
                // Failures and responses are only logged in debug builds; a push event that fails
                // is not sent again.
                OkHttpClient().newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (BuildConfig.DEBUG)
                            Log.d("sendpusheventCallback", "onFailure:" + call.toString())

                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        if (BuildConfig.DEBUG)
                            Log.d("sendpusheventCallback", "response: "+response.code().toString())
                    }
                })
            }
        }
    }

    /**
     * Fetches the alias dictionary for the saved user and then removes stored MACs that are no
     * longer in it.
     */
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun getaliasdict() {
        var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs!!.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.length > 0) {
            val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
            // retrieve alias dict
            if (usertoken.length > 0) {
                // decrypt token
                val keyshashed = resources.getString(R.string.dana_blue).reversed()!!
                var enc_secret_key = keyshashed.removeRange(0, 5)
                var enc_secret_iv = enc_secret_key.removeRange(0, 5)
                var enc_secret_hmac_key = enc_secret_key.removeRange(5, enc_secret_key.length)
                val secret_keys = AesCbcWithIntegrity.keys("LnzPr" + enc_secret_hmac_key.reversed() + enc_secret_iv)
                var token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                    secret_keys
                )
                // Uses the same username encoding as sendpushevent: dots become "%2E", then upper
                // case.
                val usernamedotreplaced = username.replace(".", "%2E").toUpperCase()
                val jsonparams = mapOf("username" to usernamedotreplaced, "token" to token)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (JSONObject(jsonparams)).toString()
                )
                val server = firebaseserver+"getaliasdict"
                val request = Request.Builder()
                    .url(server)
                    .post(body)
                    .build()
                OkHttpClient().newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (BuildConfig.DEBUG)
                            Log.d("getaliasdictCallback", "onFailure:" + call.toString())

                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Any status other than 200 is ignored, so the stored aliasdict and
                        // allmacs stay as they were.
                        if (response.code()==200) {
                            var responsetxt = response.body()!!.string()
                            // An exact "{}" body means the account has no aliases. In that case
                            // nothing is stored, and the setup dialog is offered.
                            if (responsetxt=="{}") {
                                //suggest configure bluetooth devices
                                if (prefs!!.getBoolean("tutorialvalue", false) == false) {
                                    val activity: FragmentActivity = this@MainActivity
                                    val fm: FragmentManager = activity.supportFragmentManager
                                    val helpnewdan: AlertDialogConfigureNewPelratro =
                                        AlertDialogConfigureNewPelratro()
                                    helpnewdan.show(fm, "Sample Fragment")
                                }
                            } else {
                                // The raw response is saved first; the parsed map is saved again
                                // under the same key at the end.
                                prefs!!.edit().putString("com.gallanor.danalockde.aliasdict", responsetxt).apply()
                                // remove macs from allmacs that are not in the alias dict
                                var allalias : HashMap<String, String?> = HashMap<String, String?>()
                                val type = object : TypeToken<HashMap<String, String?>>() {}.getType()
                                val gson = Gson()
                                allalias = gson.fromJson(responsetxt, type)

                                var allalias2 : HashMap<String, String?> = HashMap<String, String?>()
                                // An entry is kept in allalias2 if its name does not start with
                                // "gw" in any case, and its key is either 17 characters long (as
                                // in "AA:BB:CC:DD:EE:FF") or does not end in "09".
                                for ((index, name) in allalias!!) {
                                    if (name.toString().toLowerCase().startsWith("gw")==false) {
                                        if (index.length==17)
                                            allalias2.put(index,name)
                                        else {
                                            if (!index.endsWith("09")) // ignore gateways
                                                allalias2.put(index,name)
                                        }
                                    }
                                }
                                // allalias2 has actual bl devices
                                var allmacs : HashMap<String, String?> = HashMap<String, String?>()
                                // type is never null, so this always parses the stored allmacs,
                                // with "{}" as the value when none is stored.
                                type?.let {
                                    allmacs = gson.fromJson(
                                        prefs!!.getString(
                                            "com.gallanor.danalockde.allmacs", "{}"
                                        ),
                                        it
                                    )
                                }
                                var deleted:Boolean = false
                                var allmacs2 : HashMap<String, String?> = HashMap<String, String?>()
                                // When allmacs is empty, deleted stays false and nothing is
                                // rewritten. Otherwise the same preference is parsed again before
                                // filtering.
                                if (allmacs!!.size>0) {
                                    allmacs = gson.fromJson(
                                        prefs!!.getString(
                                            "com.gallanor.danalockde.allmacs","{}"
                                        ),
                                        type
                                    )
                                    // A MAC is kept only if it is a key in allalias2. For example,
                                    // stored {m1, m2} with aliases {m1} keeps m1 and sets deleted.
                                    for ((macindex, name) in allmacs!!) {
                                        if (allalias2.containsKey(macindex)){
                                            allmacs2.put(macindex,name)

                                        }
                                        else
                                            deleted = true
                                    }
                                }
                                // allmacs is rewritten only when at least one entry was dropped.
                                if (deleted) {
                                    prefs!!.edit().putString("com.gallanor.danalockde.allmacs", gson.toJson(allmacs2)).apply()
                                }
                                // Saves the parsed, unfiltered allalias rather than allalias2, so
                                // gateway entries stay in aliasdict.
                                prefs!!.edit()
                                    .putString("com.gallanor.danalockde.aliasdict", gson.toJson(allalias)).apply()
                                if (BuildConfig.DEBUG)
                                    Log.d("getaliasdictCallback", responsetxt)
                            }
                        }
                    }
                })
            }
        }
    }


    /*
     * Holds the app's shared in-memory device and key tables and sends the user's stored login token
     * to backend services. Each network method first reads the username and an encrypted token from
     * the "myprefs" preferences, rebuilds a key string from a string resource, and decrypts the token
     * with AesCbcWithIntegrity. It then sends an asynchronous OkHttp request to firebaseserver or
     * danaserver. Results are only logged, except for notifications, which are saved to preferences
     * and then shown in NotificationsActivity. showloading and hideloading share the single
     * progressDialog field.
     */

    /**
     * Companion members are static, so every screen reads and writes the same collections for the
     * whole process lifetime, not per activity instance.
     */
    companion object {
        var finishInstallActivities = false

        /**
         * These maps are parallel tables that share one String key per entry, so adding or
         * removing an entry should touch each map that holds that key.
         */
        val mAllDevices = HashMap<String, DLDevice>()
        val mAllDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        val mAllDevices_MacAddress = HashMap<String, String>()
        val mAllDevices_ScanResult = HashMap<String, ScanResult>()
        val mAllDevices_lastseen = HashMap<String, Long>()
        val mAllDevices_lockstate = HashMap<String, Int>()
        /**
         * Battery levels keyed by upper-case MAC, shared by all instances; sendlog fills it from
         * preferences when a lookup misses.
         */
        val mAllDevices_BatteryLevel = HashMap<String, Int>()
        val mAllDevices_FirmwareVersion = HashMap<String, String>()
        /**
         * Searched by golockusers and golocklog for the key whose deviceId matches the selected
         * rVkeys entry, ignoring case.
         */
        val mKeys = ArrayList<DLKey>()

        /**
         * rVkeys_selected is an index into rVkeys; it stays 0 when nothing has been chosen, which
         * is only a valid position if the list is non-empty.
         */
        val rVkeys = ArrayList<String>()
        var rVkeys_selected: Int = 0

        /**
         * Holds the display width in pixels, set in onCreate. The list padding is computed from
         * it, and it starts at 1000 until that runs.
         */
        var deviceswidth = 1000
    }

    /**
     * Holds only the most recent dialog from showloading; hideloading dismisses whatever this
     * field points to.
     */
    private var progressDialog: Dialog? = null

    // Send FCM token to firebase
    fun sendregistrationtoken(fcmtoken: String) {

        // Both the username and the encrypted token must be non-empty, otherwise the method
        // returns without any request.
        val preferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val oldToken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (oldToken.length > 0) {
                // Concat secret
                var key = resources.getString(R.string.dana_blue)
                // Key assembly: reverse the resource string and drop its first 5 characters; key1
                // keeps everything after the next 5, key keeps only those 5, which are reversed
                // back and prefixed with "LnzPr", then key1 is appended. The resource must be at
                // least 10 characters long, or removeRange throws.
                key = key.reversed().toString()
                key = key.removeRange(0, 5).toString()
                var key1 = key.removeRange(0, 5).toString()
                key = key.removeRange(5, key.length).toString()
                key = "LnzPr" + key.reversed().toString()
                key += key1
                // The assembled string is passed to AesCbcWithIntegrity.keys to build the secret
                // that decrypts the stored token; the stored value is parsed into its
                // CipherTextIvMac form first.
                val secret = AesCbcWithIntegrity.keys(key)
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldToken)
                val token = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

                val client = OkHttpClient()
                val server = firebaseserver + "storefcmtoken"
                val mediatype = MediaType.parse("application/json; charset=utf-8")
                // Dots are escaped and then the whole name is upper-cased, so "a.b" becomes
                // "a%2Eb" and then "A%2EB"; the server receives this form, not the raw username.
                val usernameencoded = username.replace(".", "%2E")
                val username_upper = usernameencoded.toUpperCase()
                val language = resources.getString(R.string.language)

                // The language value comes from a string resource, so it follows the device's
                // resource locale.
                val json = JSONObject(mapOf("username" to username_upper, "token" to token, "fcmtoken" to fcmtoken, "language" to language)).toString()
                val body = RequestBody.create(mediatype, json)
                val request = Request.Builder()
                        .url(server)
                        .post(body)
                        .build()
                // enqueue returns at once; both callbacks run on an OkHttp background thread,
                // which is why they only log and touch no views.
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        if (!response!!.isSuccessful) {
                            Log.d("FCM", "Firebase error %d " + response.code() + " sending token")
                        } else {
                            Log.d("FCM", "FCM Token send to firebase successful")
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.d("FCM", "Firebase error " + e!!.message + " sending token")
                    }
                })
            }
        }
    }

    /**
     * removes the fcm token from firebase
     */
    fun removefcmtoken() {

        // Same guards, key assembly and decryption as sendregistrationtoken, but the request body
        // carries only the username and the decrypted token.
        val preferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val oldToken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (oldToken.length > 0) {
                // Concat secret
                var key = resources.getString(R.string.dana_blue)
                key = key.reversed().toString()
                key = key.removeRange(0, 5).toString()
                var key1 = key.removeRange(0, 5).toString()
                key = key.removeRange(5, key.length).toString()
                key = "LnzPr" + key.reversed().toString()
                key += key1
                val secret = AesCbcWithIntegrity.keys(key)
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldToken)
                val token = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

                val client = OkHttpClient()
                val server = firebaseserver + "removefcmtoken"
                val mediatype = MediaType.parse("application/json; charset=utf-8")
                val usernameencoded = username.replace(".", "%2E")
                val username_upper = usernameencoded.toUpperCase()

                val json = JSONObject(mapOf("username" to username_upper, "token" to token)).toString()
                val body = RequestBody.create(mediatype, json)
                val request = Request.Builder()
                        .url(server)
                        .post(body)
                        .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        if (!response!!.isSuccessful) {
                            Log.d("FCM", "Firebase error %d " + response.code() + " remove token")
                        } else {
                            Log.d("FCM", "FCM Token successfully removed from Firebase")
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.d("FCM", "Firebase error " + e!!.message + " remove token")
                    }
                })
            }
        }
    }

    /**
     * Removes single token
     */
    fun removesingletoken(token: String) {

        // Concat secret
        var key = resources.getString(R.string.dana_blue)
        // Unlike the other methods, the encrypted token comes from the caller rather than
        // preferences, and no username check is made first.
        key = key.reversed().toString()
        key = key.removeRange(0, 5).toString()
        var key1 = key.removeRange(0, 5).toString()
        key = key.removeRange(5, key.length).toString()
        key = "LnzPr" + key.reversed().toString()
        key += key1
        val secret = AesCbcWithIntegrity.keys(key)
        val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(token)
        val jwt = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

        val client = OkHttpClient()
        // The decrypted value is sent as a Bearer header on a DELETE request with no body; only a
        // non-success code or an IO failure is logged.
        val server = danaserver + "/oauth/v2/user/token"
        val request = Request.Builder()
                .url(server)
                .delete()
                .addHeader("Authorization", "Bearer " + jwt)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call?, response: Response?) {
                if (!response!!.isSuccessful) {
                    Log.e("LOGIN", "Firebase error %d " + response.code() + " removing single token")
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.e("LOGIN", "Firebase error " + e!!.message + " removing single token")
            }
        })
    }

    /**
     * My notifications
     */
    fun getnotifications() {

        // Requires the same stored username and token as the other methods before fetching
        // advertisements.
        val preferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "")

        if (username.length > 0) {
            val oldToken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (oldToken.length > 0) {

                // Concat secret
                var key = resources.getString(R.string.dana_blue)
                key = key.reversed().toString()
                key = key.removeRange(0, 5).toString()
                var key1 = key.removeRange(0, 5).toString()
                key = key.removeRange(5, key.length).toString()
                key = "LnzPr" + key.reversed().toString()
                key += key1
                val secret = AesCbcWithIntegrity.keys(key)
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldToken)
                val token = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

                val client = OkHttpClient()
                val server = danaserver + "/ekey/v3/advertisements"
                val request = Request.Builder()
                        .url(server)
                        .get()
                        .addHeader("Authorization", "Bearer " + token)
                        .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        if (response != null && response.isSuccessful) {
                            // The body can be read only once, so it is kept as a string and reused
                            // for both parsing and logging; a body that is not a JSON object makes
                            // the JSONObject constructor throw.
                            val bodyfromresponse = response.body()?.string()
                            val jsonObject = try {
                                JSONObject(bodyfromresponse!!)
                            } catch (e: JSONException) {
                                return
                            }
                            Log.d("NOTIFICATIONS", "All devices: " + bodyfromresponse)
                            // startActivity must run on the main thread. The preference is written
                            // inside the same block, before the activity starts.
                            this@MainActivity.runOnUiThread {
                                val myPrefs = this@MainActivity.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                                val myEditor = myPrefs.edit()
                                myEditor.putString("notifications", jsonObject.toString())
                                // commit writes synchronously, so the "notifications" value is
                                // stored before NotificationsActivity is launched and can read it.
                                myEditor.commit()

                                val intentnotifications = Intent(this@MainActivity, notifications::class.java)
                                this@MainActivity.startActivity(intentnotifications)
                            }
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.e("NOTIFICATIONS", "Server error " + e!!.message)
                    }
                })
            }
        }
    }

    /**
     *  Some helper functions for progress dialog
     */
    fun showloading() {
        // Every call builds a new Dialog from R.layout.dialog and replaces the field's reference.
        // Because it is not cancelable, the back button cannot close it, and only hideloading
        // removes it.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        // A transparent window background lets only the layout's content show over the screen.
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // The safe call makes this a no-op if showloading was never called.
        progressDialog?.dismiss()
    }
}
