/*
 * Ranges nearby beacons of one fixed UUID with the Estimote BeaconManager and lists them, plus a
 * "nobeacon" row, so the user can choose one for auto-unlock. Each ranging result goes into the
 * shared companion map of "major:minor" keys to RSSI strings, and createInstallLockList rebuilds
 * the RecyclerView from that map. Ranging runs between onStart and onStop. It is also stopped and
 * restarted when the system Bluetooth adapter turns off or on. A row tap comes back here as a
 * local broadcast, whose receiver writes the choice into
 * LocksettingsAutounlockActivity.AU_beacon_value and closes the screen.
 */
package com.gallanor.danalockde.locksettings

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.estimote.coresdk.common.requirements.SystemRequirementsChecker
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.recognition.packets.Beacon
import com.estimote.coresdk.service.BeaconManager
import com.prirevel.BluetoothLeEkeyService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

import java.util.UUID

class LocksettingsAutounlockBeacon : AppCompatActivity() {

    private var progressDialog: Dialog? = null
    var iscurrentlyscanning: Boolean = false
    var mService: BluetoothLeEkeyService? = null

    /**
     * Row keys handed to the adapter; the same list instance is cleared and refilled on each
     * rebuild.
     */
    val rVLocks: ArrayList<String> = ArrayList<String>()

    var beaconManager: BeaconManager? = null
    /**
     * Built in onCreate and passed to both startRanging and stopRanging, so ranging starts and
     * stops for the same region.
     */
    var region: BeaconRegion? = null
    /**
     * True between onStart and onStop.
     */
    var activity_is_visible: Boolean = false

    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: MutableList<ScanFilter>? = null

    /**
     * Follows the system Bluetooth adapter state: STATE_OFF stops ranging, STATE_ON starts it
     * again, and the transitional states only log. onCreate registers it only if
     * SoularCustomClass2.mBluetoothAdapter is non-null.
     */
    private val mBroadcastReceiver1 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF ->
                        bluetoothTurnedOff()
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

    companion object {
        /**
         * Shared with LocksettingsAutounlockBeaconAdapter, which reads each row's value from it.
         * Keys are "major:minor" or "nobeacon", and values are RSSI text. Because it lives in the
         * companion it outlives the activity, so onCreate clears it.
         */
        val mAllBeacons_distance = java.util.HashMap<String, String>()
    }

    //------ Broadcast receivers for the beacon selection in the list
    val AUTOUNLOCK_ADDBEACON: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // Get extra data included in the Intent
            val value = intent?.getStringExtra("value")
            println("AUTOUNLOCK_ADDBEACON " + intent?.action + ", value: " + value)

            // Only a non-null "value" extra is accepted; the adapter sends the row key, e.g.
            // "100:7", which becomes the stored beacon.
            if (intent?.action == "AUTOUNLOCK_ADDBEACON") {
                if (value != null) {
                    // Set text value in button / preference
                    LocksettingsAutounlockActivity.AU_beacon_value = value.toString()
                    finish()
                }
            }
        }
    }

    //------ Broadcast receivers for the beacon selection in the list
    val AUTOUNLOCK_REMOVEBEACON: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            println("AUTOUNLOCK_REMOVEBEACON " + intent?.action)

            if (intent?.action == "AUTOUNLOCK_REMOVEBEACON") {
                // Set text value in button / preference
                LocksettingsAutounlockActivity.AU_beacon_value = ""
                finish()
            }

        }
    }

    //MARK:// AppCompatActivity Lifecycle methods--------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autounlockbeacon)

        if ("gerdalock" != "gerdalock") {
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val installlockhead = findViewById<View>(R.id.installlock2_header) as TextView
            installlockhead.typeface = typeface
        }

        //register broadcast receiver
        if (SoularCustomClass2.mBluetoothAdapter != null) {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            this.registerReceiver(mBroadcastReceiver1, filter)
        }

        //register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(AUTOUNLOCK_ADDBEACON,  IntentFilter("AUTOUNLOCK_ADDBEACON"))
        LocalBroadcastManager.getInstance(this).registerReceiver(AUTOUNLOCK_REMOVEBEACON,  IntentFilter("AUTOUNLOCK_REMOVEBEACON"))


        // Start from empty so entries left by an earlier instance of this screen do not show.
        rVLocks.clear()
        mAllBeacons_distance.clear()


        //btn back --- btn_back_installlock2
        findViewById<View>(R.id.btn_back_installlock2).setOnClickListener { finish() }

        //BEACON SETUP --------
        // region
        beaconManager = BeaconManager(this)
        // Major and minor are null, so ranging reports every beacon with this UUID whatever its
        // major and minor.
        region = BeaconRegion("ranged region",
                UUID.fromString("88BCBF76-F2B4-4BB0-A982-906C16121FF7"), null, null)

        // beacon scan listener
        beaconManager?.setRangingListener(
                object : BeaconManager.BeaconRangingListener {
                    override fun onBeaconsDiscovered(region: BeaconRegion?, list: List<Beacon>?) {
                        // beacon information is in that list:
                        var recordMinDistance: Beacon? = null
                        // Empty or null results change nothing. Entries are only added or
                        // overwritten, never removed, so a beacon that leaves range keeps its last
                        // RSSI until the screen is recreated.
                        if (list != null && !list.isEmpty()) {
                            recordMinDistance = list[0]
                            for (beacon in list) {
                                println("Beacon found: " + beacon.major + " " + beacon.minor)
                                println("rssi " + beacon.rssi)
                                println("measuredPower " + beacon.measuredPower)
                                // For example, major 100 and minor 7 store "100:7" mapped to an
                                // rssi such as "-67"; a later scan overwrites the same key.
                                LocksettingsAutounlockBeacon.mAllBeacons_distance.put(beacon.major.toString() + ":" + beacon.minor.toString(), beacon.rssi.toString())
                            }
                            createInstallLockList()
                        }
                    }
                })

        // The "nobeacon" entry gets "-1" so it sorts among the RSSI strings and always yields a
        // row, which the adapter shows as the removal option.
        LocksettingsAutounlockBeacon.mAllBeacons_distance.put("nobeacon", "-1")

        // Draws the list once now, before any ranging result, so the "nobeacon" row is visible at
        // once.
        createInstallLockList()
    }

    override fun onDestroy() {
        super.onDestroy()
        //unregister broadcast receiver
        try {
            this.unregisterReceiver(mBroadcastReceiver1)
        } catch (e: IllegalArgumentException) {
            // Not registered when the adapter was null in onCreate.
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this!!.AUTOUNLOCK_ADDBEACON)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this!!.AUTOUNLOCK_REMOVEBEACON)
        beaconManager?.disconnect()
    }

    override fun onStart() {
        super.onStart()
        // Ranging starts each time the screen becomes visible and stops in onStop.
        startBLEscanner()
        activity_is_visible = true
        // If MainActivity.finishInstallActivities is set, this screen closes right after starting.
        if (MainActivity.finishInstallActivities) {
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        stopBLEscanner()
        activity_is_visible = false
    }

    //------ Show retrieved locks in rows
    fun createInstallLockList() {
        rVLocks.clear()
        // Sorts by the RSSI value numerically, strongest first: "-1" (nobeacon) comes
        // before "-60", which comes before "-75". toMap keeps that order because it builds a
        // LinkedHashMap.
        val map = LocksettingsAutounlockBeacon.mAllBeacons_distance.toList().sortedByDescending { (_, value) -> value.toInt() }.toMap()
        for ((key, value) in map)
        {
            rVLocks.add(key.toString())
        }

        //Create RV
        val recyclerView = findViewById<RecyclerView>(R.id.installLockRecyclerView)
        // A new adapter and layout manager are set on every rebuild, so each ranging callback
        // redraws the whole list.
        recyclerView.adapter = LocksettingsAutounlockBeaconAdapter(rVLocks)
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.installLockRecyclerView).layoutManager = llm
    }

    //------ Functions
    fun bluetoothTurnedOff() {
        stopBLEscanner()
    }

    fun bluetoothTurnedOn() {
        startBLEscanner()
    }

    //------ Handle BLE scanning
    fun startBLEscanner() {
        // Shows the Estimote default dialogs when a requirement such as Bluetooth or location is
        // missing; ranging is still requested right after.
        SystemRequirementsChecker.checkWithDefaultDialogs(this)

        // startRanging can only run once the beacon service is connected, so it is deferred to
        // onServiceReady.
        beaconManager?.connect(object : BeaconManager.ServiceReadyCallback {
            override fun onServiceReady() {
                beaconManager?.startRanging(region)
            }
        })
    }

    fun stopBLEscanner() {
        beaconManager?.stopRanging(region)
    }

    //------ loading popup
    fun showloading() {
        // Each call creates a new non-cancelable dialog; hideloading dismisses only the most
        // recent one.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        progressDialog?.dismiss()
    }
}
