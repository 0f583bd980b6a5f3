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
package com.gallanor.danalockde

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Set to true right after startScan and to false right after stopScan, so it tracks only calls
     * made from this class.
     */
    private var iscurrentlyscanning = false
    private var mLEScanner: BluetoothLeScanner? = null
    private var settings: ScanSettings? = null
    private var filters: List<ScanFilter>? = null

    /**
     * startBLEscanner refuses to start a scan while this is false.
     */
    private var activity_is_visible = false

    // BLE service used to connect to a lock
    private var mService: BluetoothLeEkeyService? = null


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
        mService?.bleConnect(dlDevice.getMacAddress(), objectkey.getType(), 2, object : BluetoothLeEkeyService.BLEConnectContinuation {

            // The callback can be invoked by the service with either a data message or a
            // connection event. A null key calls dlKey_not_found, and a key without a device id is
            // ignored.
            override fun nextWaitOnMessage(dlKey: DLKey?, true_data_false_connect: Boolean): String? {

                if (dlKey != null) {

                    if (dlKey!!.getDeviceId() != null) {
                        if (true_data_false_connect) {

                            // forward the lock's message to the web service
                            val msgContent = dlKey!!.getMessage() as ByteArray

                            // The raw message bytes are turned into a string by byteArrayToDecStr
                            // before they are sent.
                            val str = byteArrayToDecStr(msgContent)

                            val str3 = ""
                            // Only data messages are sent, together with the device, the key and
                            // an empty string.
                            sendJSONtoWebservice(str, dlDevice, dlKey, str3)

                        }
                    }
                } else {
                    // "dlKey not found."
                    dlKey_not_found()
                }

                // Always returns null, whatever the input.
                return null
            }
        })
    }

}
