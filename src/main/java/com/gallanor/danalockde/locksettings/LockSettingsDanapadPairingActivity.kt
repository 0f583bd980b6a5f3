/*
 * Manages the pairing screen for Danapad bridges: it lists the known Danapad keys, scans over BLE
 * for nearby Danapads, and carries out the actions requested through local broadcasts. Those
 * actions are pair, unpair, get info, rename and delete. Every Bluetooth action follows the same
 * route. It stops the scan, finds the key by serial, looks up the DLDevice, refreshes it with the
 * latest scan data, and checks the adapter, AutoUnlock and the shared busy flag. It then shows the
 * loading dialog, sets the busy flag and hands a continuation to
 * BluetoothLeEkeyService.bleConnect. Rename and server-side delete are REST calls that
 * authenticate with the user token, which is stored encrypted and decrypted before use. Scan
 * results live in the companion maps, keyed by upper-cased device id, and are cleared in
 * onDestroy.
 */
package com.gallanor.danalockde.locksettings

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
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaPadV3
import com.prirevel.ekey.ServerResultHandler
import com.prirevel.ekey.ServerV3Async
import com.prirevel.ekey.User
import com.prirevel.keys.DLKey
import com.welviro.dmi.Dmi_SerialNumber
import com.welviro.dmi.exceptions.DmiException
import com.welviro.dmi.models.DevicePairing
import com.welviro.dmi.models.DmiStatus
import com.welviro.dmi.models.PinCode
import com.welviro.dmi.models.PinCodes
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.json.JSONObject

/**
 * The broadcast receivers are registered in onCreate and unregistered in onDestroy, so they keep
 * handling requests while the activity is stopped. The disconnect receiver is the exception: it
 * checks activity_is_visible.
 */
class LockSettingsDanapadPairingActivity : AppCompatActivity() {

    var mPinCodes: PinCodes? =null
    var mPinCodesArray = ArrayList<PinCode>()


    /**
     * LocalBroadcastManager delivers on the main thread, so pairbridgewithlock runs on the UI
     * thread. A broadcast with a different action or without a "value" extra is ignored.
     */
    val DANAPAD_PAIR: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            if (intent?.action == "DANAPAD_PAIR" && value!=null) {
                pairbridgewithlock(value)
            }



        }
    }

    /**
     * Same contract as DANAPAD_PAIR: the "value" extra carries the Danapad serial, and a missing
     * extra means nothing happens.
     */
    val DANAPAD_UNPAIR: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            if (intent?.action == "DANAPAD_UNPAIR" && value!=null) {
                unpairbridgewithlock(value)
            }



        }
    }

    /**
     * Forwards the serial in "value" to getdanapadinfo; a missing extra is ignored.
     */
    val DANAPAD_GETINFO : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            if (intent?.action == "DANAPAD_GETINFO" && value!=null) {
                getdanapadinfo(value)
            }



        }
    }

    /**
     * Needs the serial in "value"; "alias" is optional.
     */
    val DANAPAD_SETTINGS : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            val alias = intent?.getStringExtra("alias")
            if (intent?.action == "DANAPAD_SETTINGS" && value!=null) {
                // A missing alias becomes the empty string, so the dialog title is " (AB12)"
                // instead of, for example, "Front (AB12)".
                if (alias!=null)
                showSettingsView(value,alias)
                else
                    showSettingsView(value,"")

            }



        }
    }



    /**
     * Registered for "action_ble_disconnected". It dismisses the BLE loading dialog, but only
     * while the activity is between onStart and onStop.
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

                if (activity_is_visible) {
                    hideloading()
                    // A missing extra reads as 0, which falls into the silent branch below, so no
                    // toast is shown.
                    val status = intent.getIntExtra("extra_disconnected_status", 0)
                    if (0 != status && 19 != status) {
                        Toast.makeText(context, "Disconnect $status", Toast.LENGTH_SHORT).show()
                    }
                }

        }
    }



    /**
     * Toggled by onStart and onStop and read only by disconnectReceiver.
     */
    var activity_is_visible = false

    override fun onStart() {

        super.onStart()

        activity_is_visible = true
    }

    override fun onStop() {
        super.onStop()

        activity_is_visible = false
    }




    /**
     * Maps adapter state changes onto the scanner: STATE_OFF stops the scan, STATE_ON restarts it,
     * and the transitional states are only logged.
     */
    private val mBroadcastReceiver1 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action


            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                when (state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothTurnedOff()
                    BluetoothAdapter.STATE_TURNING_OFF -> println("onReceive: STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_ON -> bluetoothTurnedOn()
                    BluetoothAdapter.STATE_TURNING_ON -> println("onReceive: STATE_TURNING_ON")
                }
            }
        }
    }


 /**
  * The loading dialog for Bluetooth actions, created by showloading and dismissed by hideloading.
  * HTTP calls use progressDialog2, so one kind of work never dismisses the other's spinner.
  */
 private var progressDialog: Dialog? = null

 /**
  * Three-button dialog for a single pad. Neutral only closes it, positive opens the rename dialog,
  * and negative starts the Bluetooth delete through deleteDanapad.
  */
 fun showSettingsView(danapadserial:String, alias:String){
     println("DEBUG: danapadserial " + danapadserial)
     val builder: AlertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
     builder.setTitle((alias) + " (" + danapadserial +")")
     builder.setMessage(resources.getString(R.string.danapad_settings_body))
     builder.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.cancel),
         DialogInterface.OnClickListener{ _, _ ->
         }

     )

     builder.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.danapad_editname),
         DialogInterface.OnClickListener { _, _ ->
             changeName(danapadserial,alias)


         })

     builder.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.danapad_delete),
         DialogInterface.OnClickListener { _, _ ->

             deleteDanapad(danapadserial)


         })

     builder.show()

 }


    /**
     * Asks for a new name and sends it with an HTTP PUT. The server call happens only after the
     * user presses OK.
     */
    fun changeName(danapadserial:String,alias:String){

        val builder: AlertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        builder.setTitle(resources.getString(R.string.danapad_editname))

        // Set up the input
        val input = EditText(this)
        input.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        input.setSingleLine(true)
        // The current alias is only a hint, so the field starts empty. Pressing OK without typing
        // sends an empty string as the new alias.
        input.hint = alias

        builder.setView(input)
        builder.setButton(DialogInterface.BUTTON_NEGATIVE,resources.getString(R.string.cancel),
            DialogInterface.OnClickListener{ _, _ ->
            }
        )
        builder.setButton(DialogInterface.BUTTON_POSITIVE,resources.getString(R.string.ok),
            DialogInterface.OnClickListener { _, _ ->

                val alias = input.text.toString()
                // The token comes from the "myprefs" preferences. If no token was ever stored, the
                // default "" makes the whole branch skip silently: no request is sent and no
                // message is shown.
                val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

                val usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
                if (usertoken.isNotEmpty()) {
                    val secretString = "LnzPr" + getString(R.string.dana_blue).reversed().removeRange(0, 5).removeRange(5, getString(R.string.dana_blue).reversed().removeRange(0, 5).length).reversed() + getString(R.string.dana_blue).reversed().removeRange(0, 5).removeRange(0, 5)
                    // The stored token is parsed as a CipherTextIvMac string and decrypted with
                    // AesCbcWithIntegrity. The resulting plaintext is sent as the Bearer token.
                    val usertokendecrypt = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), AesCbcWithIntegrity.keys(secretString))


                    // Create JSON using JSONObject
                    val jsonObject = JSONObject()
                    // The body is a single field; for example, typing "Garage" produces
                    // {"value":"Garage"}.
                    jsonObject.put("value", alias)

                    val mediaType = MediaType.parse("application/json; charset=utf-8")
                    // Create Request to server
                    val danaserverurl = danaserver+"/ekey/v3/devices/"+danapadserial+"/alias"
                    // A new OkHttpClient is created for every request. The request is a PUT to
                    // danaserver + "/ekey/v3/devices/<serial>/alias".
                    val client = OkHttpClient()
                    val request = okhttp3.Request.Builder()
                        .url(danaserverurl)
                        .put(RequestBody.create(mediaType, jsonObject.toString()))

                        .addHeader("Authorization","Bearer "+usertokendecrypt)
                        .build()

                    // Shown before enqueueing; both callbacks dismiss it, so the spinner never
                    // outlives the call.
                    showloading2()

                    //Get the response
                    client.newCall(request).enqueue(object : okhttp3.Callback {
                        // OkHttp calls back on a background thread, hence runOnUiThread. A network
                        // failure only removes the spinner and gives the user no message.
                        override fun onFailure(call: okhttp3.Call, e: IOException){
                            runOnUiThread {
                                hideloading2()

                            }

                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: okhttp3.Call, response: Response) {

                            response.close()
                            runOnUiThread {
                                hideloading2()
                                // isSuccessful covers the 2xx codes. Any other code shows a toast
                                // with the number, for example "EditDanapad Error 401".
                                if (response.isSuccessful) {

                                    // Inside the callback object, plain this refers to the
                                    // callback, so the activity must be qualified to serve as the
                                    // dialog context.
                                    val builder: AlertDialog = AlertDialog.Builder(this@LockSettingsDanapadPairingActivity, R.style.CustomAlertDialog).create()
                                    builder.setTitle("")
                                    builder.setMessage(resources.getString(R.string.danapad_successeditname))
                                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                                        DialogInterface.OnClickListener{ _, _ ->
                                        }

                                    )


                                    builder.show()
                                }
                                else
                                {
                                    Toast.makeText(applicationContext, "EditDanapad Error ${response.code()}", Toast.LENGTH_LONG).show()
                                }
                            }


                        }

                    })






                }

            })



        builder.show()



    }


    /**
     * Deletes the pad over Bluetooth. The serial and a Dmi_SerialNumber built from the all-zero
     * address string go into DeleteDanapadContinuation, which runs after the connection.
     */
    fun deleteDanapad(serial:String) {
        // The scan is stopped before any check, so it stays stopped even when one of the checks
        // below returns early.
        stopBLEscanner()
        var danapadkey: DLKey? = null

        val dmiSerialNumber = Dmi_SerialNumber(("00:00:00:00:00:00"))

        // Case-insensitive linear search over the Danapad keys. When several keys share the
        // serial, the last match wins because the loop never breaks.
        for (temp in LocksettingsDanapadActivity.danapadkeysarray) {
            val first = temp.deviceId.toUpperCase()
            val second = serial.toUpperCase()
            if (first == second) {
                danapadkey = temp
            }
        }
        if (danapadkey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // mDanaPadsV3 is keyed by the upper-cased device id, so the key's id is upper-cased before
        // the lookup.
        var danapaddlDevice = LocksettingsDanapadActivity.mDanaPadsV3[danapadkey.deviceId.toUpperCase()]
        if (danapaddlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val adress = LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_MacAddress[danapadkey.deviceId.toUpperCase()]
        // Refreshes the device with the address and scan data that this activity's scanner
        // recorded. If the scanner has not seen the pad yet, both lookups give null.
        danapaddlDevice!!.touch(LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_DLBleScanData[danapaddlDevice!!.deviceId?.toUpperCase()], -70, adress)


        // The checks run in a fixed order: an adapter exists, it is enabled,
        // LocationTrackingService is not running, and the shared service is not busy. Each failure
        // shows a toast and returns before the busy flag or the spinner is touched.
        if (SoularCustomClass2.mBluetoothAdapter==null)
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Stop here while AutoUnlock is running

        if (isMyServiceRunning(LocationTrackingService::class.java,this))
        {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        // Spinner first, then the busy flag, then the connect call. From the moment the flag is
        // set, every other action method in this class stops at the busy check.
        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        // The service is taken from SoularCustomClass2 on each call. If it is null, the spinner is
        // hidden, the busy flag cleared and a toast shown instead of connecting.
        mService = SoularCustomClass2.bleService
        if (mService == null)
        {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(danapaddlDevice.macAddress, danapadkey.type, 2, DeleteDanapadContinuation(this,danapaddlDevice!!,dmiSerialNumber,serial))

    }

    /**
     * Removes the device record on the server with an HTTP DELETE to danaserver +
     * "/ekey/v3/devices/<serial>". The token is handled exactly as in changeName.
     */
    fun deleteDanapadfromServer(serial:String)
    {
        val sharedPreferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        val usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
        // Without a stored token nothing happens: no request is sent and no spinner is shown.
        if (usertoken.isNotEmpty()) {


            val secretString = "LnzPr" + getString(R.string.dana_blue).reversed().removeRange(0, 5).removeRange(5, getString(R.string.dana_blue).reversed().removeRange(0, 5).length).reversed() + getString(R.string.dana_blue).reversed().removeRange(0, 5).removeRange(0, 5)
            val usertokendecrypt = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), AesCbcWithIntegrity.keys(secretString))


            // Create Request to server
            val danaserverurl = danaserver+"/ekey/v3/devices/"+serial
            val client = OkHttpClient()
            val request = okhttp3.Request.Builder()
                .url(danaserverurl)
                .delete()

                .addHeader("Authorization","Bearer "+usertokendecrypt)
                .build()

            showloading2()

            //Get the response
            client.newCall(request).enqueue(object : okhttp3.Callback {
                // A network failure only dismisses the spinner; the user sees no error.
                override fun onFailure(call: okhttp3.Call, e: IOException){
                    runOnUiThread {
                        hideloading2()

                    }

                }

                @Throws(IOException::class)
                override fun onResponse(call: okhttp3.Call, response: Response) {

                    response.close()
                    runOnUiThread {
                        hideloading2()
                        // A 2xx response shows the success dialog. Any other code shows a toast
                        // such as "deleteDanapad Error 404".
                        if (response.isSuccessful) {

                            val builder: AlertDialog = AlertDialog.Builder(this@LockSettingsDanapadPairingActivity, R.style.CustomAlertDialog).create()
                            builder.setTitle("")
                            builder.setMessage(resources.getString(R.string.danapad_deletesuccess))
                            builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                                DialogInterface.OnClickListener{ _, _ ->
                                }

                            )


                            builder.show()
                        }
                        else
                        {
                            Toast.makeText(applicationContext, "deleteDanapad Error ${response.code()}", Toast.LENGTH_LONG).show()
                        }
                    }




                }

            })




        }

    }

    /**
     * Reads information from a Danapad over Bluetooth, following the same route as deleteDanapad.
     * It adds one check: the pad must already have been seen by this activity's scan.
     */
    fun getdanapadinfo(serial:String) {
        stopBLEscanner()
        var danapadkey: DLKey? = null



        for (temp in LocksettingsDanapadActivity.danapadkeysarray) {
            val first = temp.deviceId.toUpperCase()
            val second = serial.toUpperCase()
            if (first == second) {
                danapadkey = temp
            }
        }
        if (danapadkey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }


        // mAllInstallableDanaPads is filled only by mScanCallback. A pad that has not advertised
        // since the screen opened is reported as out of range.
        if (LockSettingsDanapadPairingActivity.mAllInstallableDanaPads[danapadkey.deviceId.toUpperCase()] == null)
        {
            Toast.makeText(this, "Bridge is not in Bluetooth Range", Toast.LENGTH_SHORT).show()
            return
        }

        var danapaddlDevice = LocksettingsDanapadActivity.mDanaPadsV3[danapadkey.deviceId.toUpperCase()]
        if (danapaddlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val adress = LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_MacAddress[danapadkey.deviceId.toUpperCase()]
        danapaddlDevice!!.touch(LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_DLBleScanData[danapaddlDevice!!.deviceId?.toUpperCase()], -70, adress)


        if (SoularCustomClass2.mBluetoothAdapter==null)
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Stop here while AutoUnlock is running

        if (isMyServiceRunning(LocationTrackingService::class.java,this))
        {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if (mService == null)
        {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        // The serial goes to DanapadInfoConnectCallback together with the device, so the
        // continuation can report which pad was read.
        mService?.bleConnect(danapaddlDevice.macAddress, danapadkey.type, 2, DanapadInfoConnectCallback(this,danapaddlDevice!!, serial))

    }

    /**
     * The loading dialog for the HTTP calls in changeName and deleteDanapadfromServer.
     */
    private var progressDialog2: Dialog? = null

    /**
     * Connects to the Danapad and hands it the serial of the lock currently selected in
     * MainActivity. That serial is wrapped in Dmi_SerialNumber for
     * PairBridgeWithLockConnectCallback.
     */
    fun pairbridgewithlock(serial:String) {

        stopBLEscanner()

        // This assumes MainActivity.rVkeys_selected is a valid index into rVkeys. Unlike
        // pairlockwithbridge, this method does not first check that rVkeys is non-empty.
        val cipher = MainActivity.rVkeys[MainActivity.rVkeys_selected]


        var danapadkey: DLKey? = null

        val dmiSerialNumber = Dmi_SerialNumber(cipher)

        for (temp in LocksettingsDanapadActivity.danapadkeysarray) {
            val first = temp.deviceId.toUpperCase()
            val second = serial.toUpperCase()
            if (first == second) {
                danapadkey = temp
            }
        }
        if (danapadkey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        var danapaddlDevice = LocksettingsDanapadActivity.mDanaPadsV3[danapadkey.deviceId.toUpperCase()]
        if (danapaddlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val adress = LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_MacAddress[danapadkey.deviceId.toUpperCase()]
        danapaddlDevice!!.touch(LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_DLBleScanData[danapaddlDevice!!.deviceId?.toUpperCase()], -70, adress)


        if (SoularCustomClass2.mBluetoothAdapter==null)
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Stop here while AutoUnlock is running

        if (isMyServiceRunning(LocationTrackingService::class.java,this))
        {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if (mService == null)
        {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        // The original serial is passed along with the Dmi_SerialNumber so the continuation knows
        // which pad it is pairing.
        mService?.bleConnect(danapaddlDevice.macAddress, danapadkey.type, 2, PairBridgeWithLockConnectCallback(this,danapaddlDevice!!,dmiSerialNumber,serial))

    }



    /**
     * Pairs in the opposite direction. It connects to the selected lock, not the pad, and passes
     * the Danapad serial wrapped in Dmi_SerialNumber to PairLockWithBridgeConnectCallback.
     */
    fun pairlockwithbridge(danapadserial:String) {

        val dmiSerialNumber = Dmi_SerialNumber(danapadserial)


        var key: DLKey? = null
        // Guards the index into rVkeys below; an empty list would otherwise make the lookup throw.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val pelratro_serial_help = MainActivity.rVkeys[MainActivity.rVkeys_selected]


        // Searches the lock keys from MainActivity case-insensitively; the last match wins.
        for (temp in MainActivity.mKeys) {

            if (temp.deviceId.toUpperCase() == pelratro_serial_help.toUpperCase() ) {
                key = temp
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        // Lock data comes from MainActivity's device and scan maps, not from this activity's
        // Danapad scan.
        var dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val adress = MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
        dlDevice!!.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()], -70, adress)


        if (SoularCustomClass2.mBluetoothAdapter==null)
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Stop here while AutoUnlock is running

        if (isMyServiceRunning(LocationTrackingService::class.java,this))
        {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if (mService == null)
        {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(dlDevice.macAddress, key.type, 2, PairLockWithBridgeConnectCallback(this,dlDevice!!,dmiSerialNumber))

    }


    /**
     * Mirrors pairbridgewithlock, but connects to the pad with the all-zero address string in
     * place of the lock's serial.
     */
    fun unpairbridgewithlock(serial:String)  {


        stopBLEscanner()
        var danapadkey: DLKey? = null

        val dmiSerialNumber = Dmi_SerialNumber(("00:00:00:00:00:00"))

        for (temp in LocksettingsDanapadActivity.danapadkeysarray) {
            val first = temp.deviceId.toUpperCase()
            val second = serial.toUpperCase()
            if (first == second) {
                danapadkey = temp
            }
        }
        if (danapadkey == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        var danapaddlDevice = LocksettingsDanapadActivity.mDanaPadsV3[danapadkey.deviceId.toUpperCase()]
        if (danapaddlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val adress = LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_MacAddress[danapadkey.deviceId.toUpperCase()]
        danapaddlDevice!!.touch(LockSettingsDanapadPairingActivity.mAllInstallableDanaPads_DLBleScanData[danapaddlDevice!!.deviceId?.toUpperCase()], -70, adress)


        if (SoularCustomClass2.mBluetoothAdapter==null)
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Stop here while AutoUnlock is running

        if (isMyServiceRunning(LocationTrackingService::class.java,this))
        {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if (mService == null)
        {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(danapaddlDevice.macAddress, danapadkey.type,
            2, UnpairBridgeWithLockConnectCallback(this,danapaddlDevice!!,dmiSerialNumber))

    }

    /**
     * Mirrors pairlockwithbridge: it connects to the selected lock and passes the all-zero address
     * string instead of a Danapad serial.
     */
    fun unpairlockwithbridge()  {


        val dmiSerialNumber = Dmi_SerialNumber(("00:00:00:00:00:00"))



        var key: DLKey? = null
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }

        val pelratro_serial_help = MainActivity.rVkeys[MainActivity.rVkeys_selected]


        for (temp in MainActivity.mKeys) {

            if (temp.deviceId.toUpperCase() == pelratro_serial_help.toUpperCase() ) {
                key = temp
            }
        }
        if (key == null) {
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        var dlDevice = MainActivity.mAllDevices[key.deviceId.toUpperCase()]
        if (dlDevice == null) {
            Toast.makeText(this, "dlDevice == null", Toast.LENGTH_SHORT).show()
            return
        }

        val adress = MainActivity.mAllDevices_MacAddress[key.deviceId.toUpperCase()]
        dlDevice!!.touch(MainActivity.mAllDevices_DLBleScanData[dlDevice.deviceId?.toUpperCase()], -70, adress)


        if (SoularCustomClass2.mBluetoothAdapter==null)
        {
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false)
        {
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        // Stop here while AutoUnlock is running

        if (isMyServiceRunning(LocationTrackingService::class.java,this))
        {
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy)
        {
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService
        if (mService == null)
        {
            hideloading()
            SoularCustomClass2.bluetoothLeEkeyService_busy = false
            Toast.makeText(this, "bleService == null", Toast.LENGTH_SHORT).show()
            return
        }
        mService?.bleConnect(dlDevice.macAddress, key.type, 2, UnpairLockWithBridgeConnectCallback(this,dlDevice!!,dmiSerialNumber))

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below and before createbridgelist,
        // which looks up DanapadRecyclerView.
        setContentView(R.layout.activity_locksettingsdanapadpairing)

        // Set fonts of text items
        if("gerdalock" != "gerdalock")
        {
            val tf = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val tvHeader = findViewById<TextView>(R.id.danapadpairing_header)
            tvHeader.typeface = tf
        }



        val backBtn = findViewById<ImageButton>(R.id.btn_back_danapadpairing)
        // The back button only finishes the activity; the cleanup runs in onDestroy.
        backBtn.setOnClickListener {

            finish()
        }


        // Each action name is bound to its own receiver. onDestroy unregisters the same five
        // receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(DANAPAD_PAIR, IntentFilter("DANAPAD_PAIR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(DANAPAD_UNPAIR, IntentFilter("DANAPAD_UNPAIR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(DANAPAD_GETINFO, IntentFilter("DANAPAD_GETINFO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(DANAPAD_SETTINGS, IntentFilter("DANAPAD_SETTINGS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"));
        registerReceiver(mBroadcastReceiver1, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        // The list is built once up front, and again each time the scan finds a new pad.
        createbridgelist()

        startBLEscanner()

    }



    /**
     * Fields shared by startBLEscanner and stopBLEscanner; stopBLEscanner fetches the scanner
     * again before stopping.
     */
    var mLEScanner: BluetoothLeScanner? = null
    var settings: ScanSettings? = null
    var filters: List<ScanFilter>? = null
    var iscurrentlyscanning = false

    /**
     * Records every Danapad seen in an advertisement in the companion maps. Other device types and
     * unparsable adverts are dropped.
     */
    private val mScanCallback =   object : ScanCallback() {


        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val mBluetoothAdapter = SoularCustomClass2.mBluetoothAdapter


            // Stops only when an adapter exists and is disabled; a null adapter lets processing
            // continue.
            if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled ) {
                return
            }

            val device = result.device
            // device.name can be null; the comparison is written with the literal first, so a null
            // name simply does not match.
            if ("DfuDanaDevice" == device.name) {
                // Skip devices advertising as DfuDanaDevice
                return
            }
            if (result.scanRecord == null) {
                return
            }
            val scanRecord = result.scanRecord

            // parseData returns null for adverts it does not recognise, and the elvis return drops
            // them.
            val data = DLBleScanData.parseData(scanRecord!!.bytes, device) ?: return
            if (DLDevice.getDevice(data) == null) {
                return
            }
            val dlDevice = DLDevice.getDevice(data)

            // Only DMI advertisements count as Danapads; other Dana devices found by the same scan
            // are ignored.
            if (data is DMIBleScanData)
            {
                // Only the first sighting stores the device, MAC address and scan data and
                // rebuilds the list, so repeated adverts do not rebuild the RecyclerView each
                // time.
                if (!mAllInstallableDanaPads.containsKey(data.deviceId.toUpperCase()) ) {

                    mAllInstallableDanaPads[data.deviceId.toUpperCase()] = dlDevice
                    mAllInstallableDanaPads_MacAddress[data.deviceId.toUpperCase()] =device.address
                    mAllInstallableDanaPads_DLBleScanData[data.deviceId.toUpperCase()] = data



                    createbridgelist()



                }

                // Each advert then refreshes the stored device with the current RSSI, address and
                // scan data through touch.
                val saved_rssi = mAllInstallableDanaPads[data.deviceId.toUpperCase()]
                if (saved_rssi != null) {
                    saved_rssi.touch(data, result.rssi,device.address)
                }




            }

        }

    }



    /**
     * The rows come from LocksettingsDanapadActivity.danapadkeysarray, not from the scan maps.
     * Each call installs a new adapter and layout manager, so every row is rebound and the scroll
     * position resets to the top.
     */
    fun createbridgelist() {

                    val recyclerView = findViewById<RecyclerView>(R.id.DanapadRecyclerView)
                    val locksettingsdanapadadapter = LocksettingsDanapadAdapter(LocksettingsDanapadActivity.danapadkeysarray)



                    recyclerView.adapter = locksettingsdanapadadapter

                    var layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    findViewById<RecyclerView>(R.id.DanapadRecyclerView).layoutManager = layoutManager

    }



    override fun onDestroy() {
        // The companion maps are static and outlive this instance. Clearing them means the next
        // time the screen opens, its scan starts from an empty set.
        super.onDestroy()
        stopBLEscanner()
        mAllInstallableDanaPads.clear()
        mAllInstallableDanaPads_MacAddress.clear()
        mAllInstallableDanaPads_DLBleScanData.clear()
        danaPad_Lock_Dict.clear()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_PAIR);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_UNPAIR);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_GETINFO);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DANAPAD_SETTINGS);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
        unregisterReceiver(mBroadcastReceiver1)
        hideloading()




    }

    //Method that runs when bluetooth is turned OFF
    fun bluetoothTurnedOff() {
        // Stopping the scan also resets iscurrentlyscanning.
        stopBLEscanner()

    }

    //Method that runs when bluetooth is turned ON
    fun bluetoothTurnedOn() {
        // With the adapter enabled again, startBLEscanner goes directly to scanning.
        startBLEscanner()
    }

    //Start BLE scanner process
    fun startBLEscanner() {
        // If Bluetooth is off, ask the user to turn it on

        if (SoularCustomClass2.mBluetoothAdapter==null)
        {

            return
        }
        // With Bluetooth off, the method only launches the system enable request and does not
        // start a scan.
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivity(enableBtIntent)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.bluetoothLeScanner;
                // Low-latency mode reports adverts as fast as possible, which suits a screen the
                // user is watching.
                settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

                // The empty filter list lets every advert through; mScanCallback does the
                // filtering.
                filters = ArrayList()
                mLEScanner?.startScan(filters, settings, mScanCallback)

            // The flag is set only on the LOLLIPOP and later branch, where a scan was actually
            // requested.
            iscurrentlyscanning = true
            }
        }
    }

    //Stop BLE scanner process

    fun stopBLEscanner() {
        if (SoularCustomClass2.mBluetoothAdapter==null)
        {

            return
        }
        // "!= false" is true only when isEnabled is true, because the adapter was already checked
        // for null. With Bluetooth disabled, stopScan is skipped.
        if (SoularCustomClass2.mBluetoothAdapter?.isEnabled != false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                mLEScanner = SoularCustomClass2.mBluetoothAdapter?.getBluetoothLeScanner();
                mLEScanner?.stopScan(mScanCallback);

                iscurrentlyscanning = false
            }
        }
    }

    /**
     * Compares class names against ActivityManager.getRunningServices. From Android O on, that
     * call returns only the caller's own services, which still includes LocationTrackingService.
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
     * Reassigned from SoularCustomClass2.bleService right before each bleConnect call.
     */
    var mService: BluetoothLeEkeyService? = null






    /**
     * Each call creates a new non-cancelable dialog and overwrites the reference. A dialog shown
     * earlier and never dismissed can no longer be reached through hideloading.
     */
    fun showloading()
    {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    fun hideloading()
    {
        // Safe-call dismiss: if no dialog was ever shown, nothing happens.
        progressDialog?.dismiss()

    }
    fun showloading2()
    {
        // Same construction as showloading, but stored separately so the HTTP spinner and the
        // Bluetooth spinner are dismissed independently.
        progressDialog2 = Dialog(this, R.style.progress_dialog)
        progressDialog2?.setContentView(R.layout.dialog)
        progressDialog2?.setCancelable(false)
        progressDialog2?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog2?.show()
    }
    fun hideloading2()
    {
        progressDialog2?.dismiss()

    }


    /**
     * Static maps keyed by upper-cased device id, filled by mScanCallback and cleared in
     * onDestroy. danaPad_Lock_Dict is only cleared in this class.
     */
    companion object {
        val mAllInstallableDanaPads = HashMap<String, DLDevice>()
        val mAllInstallableDanaPads_MacAddress = HashMap<String, String>()
        val mAllInstallableDanaPads_DLBleScanData = HashMap<String, DLBleScanData>()
        val danaPad_Lock_Dict = HashMap<String,String>()
    }



    class DeleteDanapadContinuation(private val activity: LockSettingsDanapadPairingActivity,
                                    private val dlDevice: DLDevice?,
                                    private val serialNumberOfLock: Dmi_SerialNumber,
                                    private val serial: String):
        BluetoothLeEkeyService.BLEConnectContinuation {
        override fun callback(status: BluetoothLeEkeyService.BleStatus) {
            if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                // On any status other than `Connected`, the service is still told to disconnect so
                // that a half-open link is torn down.
                activity.mService?.let { it.bleDisconnect() }

                activity.runOnUiThread(object: Runnable{
                    override fun run() {
                        Toast.makeText(activity,"could not connect " + status,Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                if (dlDevice is DanaPadV3) {
                    // Pairing the pad with the lock's serial on `DMI_V3` is the step that has to
                    // succeed before the server delete. The server entry is removed only after
                    // this pairing call reports done.
                    dlDevice.pairWithDmiServerDevice(serialNumberOfLock, DLDevice.DeviceModel.DMI_V3)
                        .done(object : DoneCallback<DmiStatus> {
                            override fun onDone(result: DmiStatus?) {
                                // The BLE link is closed before any UI work. Every branch of this
                                // callback (done, fail and wrong device type) disconnects, so no
                                // path leaves the link open.
                                activity.mService?.let { it.bleDisconnect() }
                                activity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // The serial is uppercased here, and the same form is used
                                        // as the key in `danaPad_Lock_Dict`, so the server delete
                                        // and the local dictionary refer to the pad the same way.
                                        val serial_upper = serial.toUpperCase()
                                        activity.deleteDanapadfromServer(serial_upper)
                                    }
                                })
                            }
                        })
                        .fail(object : FailCallback<DmiException> {
                            override fun onFail(result: DmiException?) {
                                activity.mService?.let { it.bleDisconnect() }
                                activity.runOnUiThread(object: Runnable{
                                    override fun run() {
                                        Toast.makeText(
                                            activity,
                                            "Error unpairing danapad from lock DMI Exception: " + result?.getDmiError(),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })
                            }
                        })
                } else {
                    println("Device is no DanaPadV3")
                    activity.mService?.let { it.bleDisconnect() }
                    activity.runOnUiThread(object: Runnable{
                        override fun run() {
                            Toast.makeText(activity, "Device is no DanaPadV3", Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }
    }

    class DeleteDanapadCallback(private val activity: LockSettingsDanapadPairingActivity,
                                private val serial: String): Callback {
        /**
         * A network failure only hides the spinner and closes the screen. No error is shown and
         * the delete is not retried.
         */
        override fun onFailure(call: Call?, e: IOException?) {
            println("onFailure delete danapad. Error "+e)
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    activity.hideloading2()
                    activity.finish()
                }
            })
        }

        override fun onResponse(call: Call?, response: Response?) {

            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // The spinner is hidden before the status code is examined. A 401 retry
                    // therefore runs without a loading indicator.
                    activity.hideloading2()

                    // A 401 fetches a new user access token and then retries the delete with the
                    // same serial. Each further 401 starts another refresh and retry, and nothing
                    // limits how many times this can repeat.
                    if (response?.code() == 401) {
                        //Gen new user access token
                        SDUhelperclass.getnewuseraccesstoken("deleteDanapadfromServer") { success, error ->
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {

                                    if (success) {
                                        // The retry goes through `deleteDanapadfromServer` again,
                                        // so its response comes back to a fresh callback of this
                                        // type.
                                        activity.deleteDanapadfromServer(serial)
                                    } else {
                                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                    } else if (response?.code() == 200) {
                        Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.ok),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(activity, "Error " + response?.code(), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            })
        }
    }

    class GetDanapadInfoNotConnected(private val activity: LockSettingsDanapadPairingActivity,
                                     private val status: BluetoothLeEkeyService.BleStatus): Runnable {
        override fun run() {
            Toast.makeText(activity,"could not connect " + status,Toast.LENGTH_SHORT).show()
        }
    }

    class GetDanapadInfoDone(private val activity: LockSettingsDanapadPairingActivity,
                             private val serial: String): DoneCallback<DevicePairing?> {
        /**
         * The pairing info is read over BLE, and the link is released before the result is
         * recorded and the bridge list is rebuilt.
         */
        override fun onDone(result: DevicePairing?) {
            activity.mService?.let { it.bleDisconnect() }
            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    // The lock serial is stored under the uppercased pad serial so that lookups
                    // stay case-insensitive. The `!!` throws if the pairing query finished with a
                    // null result.
                    LockSettingsDanapadPairingActivity.danaPad_Lock_Dict[serial.toUpperCase()] = result!!.serialId.colonSeparatedString().toUpperCase()
                    activity.createbridgelist()
                }
            })
        }
    }

    /**
     * Cancelling the rename dialog only dismisses it. No request is made and no state changes.
     */
    object ChangeNameCancelListener:DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            //Do nothing
        }
    }

    class ChangeNameOkListener(private val activity: LockSettingsDanapadPairingActivity,
                               private val input: EditText,
                               private val danapadSerial: String): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val inputname = input.text.toString()
            if (inputname != null) {
                //Get user access token
                val prefs = activity.getSharedPreferences(
                    "myprefs", Context.MODE_PRIVATE
                ) // 0 - for private mode

                val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
                // With an empty stored token, no authentication token is saved here, and
                // `editDevice` runs with whatever token `User` already holds.
                if (usertoken.length > 0) {
                    val dana_blue_string =
                        activity.getResources().getString(R.string.dana_blue)

                    // The decryption keys are built from the `dana_blue` string resource by
                    // dropping and reordering parts of it. Changing that resource breaks
                    // decryption of tokens that are already stored.
                    val reversed_dana_blue_string =
                        dana_blue_string.reversed().toString().removeRange(0, 5)

                    // Key = prefix + reversed first five chars + remaining chars
                    val keys = AesCbcWithIntegrity.keys(
                        "LnzPr" +
                                reversed_dana_blue_string.removeRange(5, reversed_dana_blue_string.length).reversed() +
                                reversed_dana_blue_string.removeRange(0, 5)
                    )
                    // The stored preference value is ciphertext. It is decrypted with those keys,
                    // and the plain token is handed to `User` for the following request.
                    val CIpherTextIv = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                    val decryptedusertoken = AesCbcWithIntegrity.decryptString(CIpherTextIv, keys)
                    User.saveAuthenticationToken(activity, decryptedusertoken)
                }

                // The spinner shown here is `showloading`, not `showloading2`.
                // `EditDeviceResultHandler` hides it with the matching `hideloading` on both
                // success and error.
                activity.showloading()

                ServerV3Async.editDevice(
                    activity,
                    danapadSerial,
                    inputname, EditDeviceResultHandler()
                )
            }
        }

        /**
         * This handler is an inner class so that it can reach `activity` from the enclosing
         * listener. `completion` may run off the UI thread, which is why all UI work is posted
         * with `runOnUiThread`.
         */
        inner class EditDeviceResultHandler: ServerResultHandler {
            override fun completion(httpCode: Int, message: String?) {
                if (httpCode == 200) {

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            //Reset user access token
                            User.clearAuthenticationToken(activity)

                            activity.hideloading()

                            Toast.makeText(
                                activity,
                                activity.getResources().getString(R.string.ok),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })

                } else {

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {

                            //Reset user access token
                            User.clearAuthenticationToken(activity)

                            activity.hideloading()

                            Toast.makeText(
                                activity,
                                "Error " + httpCode,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                }
            }
        }
    }

}
