/*
 * Runs the app's main lock screen. It shows the keychain as a horizontally snapping list, guards
 * the lock, unlock, users, settings and log buttons so they act only on a selected key, and shows
 * status indicators for Bluetooth, auto-unlock and terminal lock by fading views in and out.
 * Device and key data live in companion-object collections that outlive any single activity
 * instance. Saved scan data is reloaded in onCreate and written back in onStop. A five-second
 * timer runs between onStart and onStop to refresh the indicators and the options menu.
 */
package com.gallanor.danalockde

import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prirevel.keys.DLKey
import com.gallanor.danalockde.locklog.locklogActivity
import com.gallanor.danalockde.locksettings.LocksettingsActivity
import com.gallanor.danalockde.lockusers.LockusersActivity
import kotlinx.android.synthetic.main.activity_main.*
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import kotlin.concurrent.fixedRateTimer


class MainActivity : AppCompatActivity() {

    /**
     * Companion state is process-wide and shared by every MainActivity instance, so it keeps its
     * contents when the activity is recreated.
     */
    companion object {
        /**
         * Holds the display width in pixels, set in onCreate. The list padding is computed from
         * it, and it starts at 1000 until that runs.
         */
        var deviceswidth = 1000
        /**
         * Index into rVkeys of the selected lock. Every button handler reads
         * rVkeys[rVkeys_selected] directly, so it must stay below rVkeys.size whenever the list is
         * non-empty.
         */
        var rVkeys_selected = 0

        /**
         * Searched by golockusers and golocklog for the key whose deviceId matches the selected
         * rVkeys entry, ignoring case.
         */
        val mKeys = ArrayList<DLKey>()

        /**
         * An empty rVkeys is what every button treats as an empty keychain, showing the
         * emptykeychain toast instead of acting.
         */
        val rVkeys = ArrayList<String>()

        /**
         * Both maps are filled by loadscandatafromprefs with put, which adds or overwrites entries
         * and never removes any here.
         */
        val mAllDevices_MacAddress = HashMap<String, String>()
        val mAllDevices_ScanResult = HashMap<String, ScanResult>()
    }

    /**
     * When true, the lock and unlock buttons do nothing and onStart skips checkBTpermissions.
     */
    var UiIsBlocked = false


    /**
     * True only between onStart and onStop.
     */
    private var activity_is_visible = false

    private var mDrawerLayout: DrawerLayout? = null
    private var mToggle: ActionBarDrawerToggle? = null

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
                var aus_später = gson.fromJson<ScanResult>(test1, type)


                // A parse failure inside this block is printed and that entry is skipped, so the
                // other stored results still load.
                try {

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

}
