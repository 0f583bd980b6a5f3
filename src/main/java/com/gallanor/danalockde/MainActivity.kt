package com.gallanor.danalockde

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import java.util.Calendar
import java.util.Timer

class MainActivity : AppCompatActivity() {

    var mDrawerLayout: DrawerLayout? = null
    var mToggle: ActionBarDrawerToggle? = null

    var iscurrentlyscanning: Boolean = false
    var activity_is_visible: Boolean = false


    var mService: BluetoothLeEkeyService? = null
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: List<ScanFilter>? = null
    private var mymenu: Menu? = null
    var UiIsBlocked: Boolean = false
    private var mfixedRateTimer: Timer? = null

    private lateinit var progressDialog: Dialog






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

                    val dlDevice = mAllDevices.get(data.deviceId)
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




    companion object {
        private var rVkeys_selected: Int = 0
        val mKeys: ArrayList<DLKey> = java.util.ArrayList()
        val mAllDevices_lastseen = HashMap<String, Long>()
        val mAllDevices_lockstate = HashMap<String, Int>()

        var finishInstallActivities = false

        private val rVkeys: ArrayList<String> = java.util.ArrayList()
        val mAllDevices=  HashMap<String, DLDevice>()
        val mAllDevices_DLBleScanData  = HashMap<String, DLBleScanData>()
        val mAllDevices_MacAddress  = HashMap<String, String>()
        val mAllDevices_ScanResult  = HashMap<String, ScanResult>()

        val mAllDevices_BatteryLevel = HashMap<String, Int>()
        private val mAllDevices_FirmwareVersion  = HashMap<String, String>()

        private var deviceswidth = 1000

    }
}
