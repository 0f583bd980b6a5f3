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
package com.gallanor.danalockde

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.Toast
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import java.util.ArrayList
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * State shared by every instance of the activity, because it lives in the companion object
     * rather than in one activity object.
     */
    companion object {
        /**
         * Devices found by scanning, looked up by upper-cased device id; a missing entry sends
         * locklock down the fallback or remote branch.
         */
        val mAllDevices = HashMap<String, DLDevice>()
        /**
         * Parsed scan data per upper-cased device id, passed to touch when the scanned device is
         * used.
         */
        val mAllDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        /**
         * MAC address per upper-cased device id; locklock_withoutscan needs an entry here and in
         * the ScanResult map to be tried.
         */
        val mAllDevices_MacAddress = HashMap<String, String>()
        val mAllDevices_ScanResult = HashMap<String, ScanResult>()
        /**
         * Device-id strings shown as rows in the key list; an entry is matched case-insensitively
         * against DLKey.deviceId.
         */
        val rVkeys = ArrayList<String>()
        /**
         * Index into rVkeys of the chosen row; it must be a valid index whenever rVkeys is not
         * empty, since get(rVkeys_selected) is called without a range check.
         */
        var rVkeys_selected: Int = 0
        /**
         * Keys searched by device id to find the one for the selected row.
         */
        val mKeys = ArrayList<DLKey>()
    }
    /**
     * Replaced by the service fetched at each lock attempt; null means no connection is started.
     */
    var mService: BluetoothLeEkeyService? = null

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
                        resources.getString(R.string.cancel), MainActivityLocklock1())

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
                    // MainActivityLocklock3 receives the activity, the device and the key to
                    // continue once connected.
                    mService?.bleConnect(
                        dlDevice?.macAddress,
                        key?.type,
                        2,
                        MainActivityLocklock3(
                            this,
                            dlDevice,
                            key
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
                    // MainActivityLocklockWithoutscan1 receives the rebuilt device and the key to
                    // continue the connection.
                    mService?.bleConnect(
                        dlDevice_temp?.macAddress,
                        key?.type,
                        2,
                        MainActivityLocklockWithoutscan1(
                            this,
                            dlDevice_temp,
                            key!!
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
                                    // MainActivityRemotelock1 is called off the main thread.
                                    call.enqueue(MainActivityRemotelock1(this))
                                }
                            }

                        }

                    }
