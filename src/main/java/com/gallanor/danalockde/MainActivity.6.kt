/*
 * Unlocks the selected lock either over Bluetooth LE through the shared service or remotely
 * through an HTTP request. Both Bluetooth paths work the same way. They map the selected list
 * entry to a DLKey from mKeys and update a DLDevice with scan data and a MAC address from the
 * companion maps. They then check the adapter, the two background services and the shared busy
 * flag, animate the row's status icon and pass a connect callback to bleConnect. The remote path
 * reads the saved username and encrypted token, decrypts the token and posts an empty JSON body
 * with it as a bearer token.
 */
package com.gallanor.danalockde

import android.animation.ObjectAnimator
import android.bluetooth.le.ScanResult
import android.content.Context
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
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
/**
 * Reassigned from SoularCustomClass2.bleService just before each connect, so it stays null until
 * the first Bluetooth attempt gets that far.
 */
private var mService: BluetoothLeEkeyService? = null

    /**
     * Companion state is shared by every instance of the activity; the methods below only read
     * these collections.
     */
    companion object {

        /**
         * Searched linearly, comparing deviceId case-insensitively against the selected list
         * entry.
         */
        val mKeys = ArrayList<DLKey>()
        /**
         * Device ids in list order; rVkeys_selected indexes both this list and the RecyclerView
         * adapter positions.
         */
        val rVkeys = ArrayList<String>()
        /**
         * This map and the three other device maps are looked up with upper-cased device ids, so
         * entries must be stored under upper-case keys to be found.
         */
        val mAllDevices_ScanResult = HashMap<String, ScanResult>()
        var rVkeys_selected = 0
        val mAllDevices = HashMap<String, DLDevice>()
        val mAllDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        val mAllDevices_MacAddress = HashMap<String, String>()
    }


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
            2, unlocklockWithoutscanConnect(this,dlDevice_temp,key))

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
                2, unlocklockWithospringConnect(this,cs,key))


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



}
