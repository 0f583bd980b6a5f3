/*
 * Collects a name for the device chosen on the previous install screen and broadcasts an
 * enrollment request. It then reacts to the result broadcasts: some devices end the install flow
 * at once, while other V3 devices wait, refresh the user's keys from the server and read the new
 * device's settings over Bluetooth. Shared state lives in companion and MainActivity statics:
 * serialToInstall selects the device in every step, MainActivity.mKeys must already hold the new
 * key before settings can load, and msettingsinstallation hands the read settings to
 * InstallLock4V3Activity. Call order is enrollclicked, an ENROLLMENT_DONE broadcast, refreshKeys,
 * loadsettingsfromlock, showsettings_withlockinrange, then showsettings_step2.
 */
package com.gallanor.danalockde.installlock

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.net.URLEncoder

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Third install screen; the device it works on is the one whose serial was passed in the "value"
 * extra, kept in the companion for later steps and screens.
 */
class InstallLock3Activity : AppCompatActivity() {

    /**
     * True only between onStart and onStop; the disconnect receiver uses it to skip UI work while
     * the screen is hidden.
     */
    var activity_is_visible = false

    /**
     * Guards hideloading so that dismissing twice (for example a disconnect followed by onDestroy)
     * does nothing the second time.
     */
    var loadingisvisible = false
    private var progressDialog: Dialog? = null
    /**
     * Second spinner, used only for the fixed wait after a V3 enrollment, separate from
     * progressDialog so the two can be shown and hidden independently.
     */
    private var progressDialog2: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock3)

        if ("gerdalock" != "gerdalock") {
            val mFont = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            val helloTextView = this.findViewById<TextView>(R.id.installlock3_header)
            helloTextView.typeface = mFont
        }

        findViewById<ImageButton>(R.id.btn_back_installlock3).setOnClickListener {
            finish()
        }

        // A missing extra leaves serialToInstall at its previous value, which may come from an
        // earlier install in the same process.
        val extras = intent
        if (extras != null){
            val value = extras.getStringExtra("value")
            if (value != null) {
                serialToInstall = value
            }
        }

        findViewById<Button>(R.id.btn_enroll_installlock3).setOnClickListener {
            enrollclicked()
        }

        // All three receivers are registered here and unregistered in onDestroy, so enrollment
        // results are still handled while the activity is stopped but not destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            disconnectReceiver,
            IntentFilter("action_ble_disconnected")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            ENROLLMENT_DONE,
            IntentFilter("ENROLLMENT_DONE")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(
            ENROLLMENT_FAILED,
            IntentFilter("ENROLLMENT_FAILED")
        )

    }

    /**
     * Chooses how the install ends by the key type and V3 device type recorded on the previous
     * screen for this serial. Non-V3 devices and universal modules close the flow at once;
     * danapads close it after an OK dialog; any other V3 device waits 5 seconds and then goes on
     * to refresh keys and read settings.
     */
    fun enrollmentdone(){
        val deviceid: String = serialToInstall
        val keytype = InstallLock2Activity.mAllInstallableDevices_keytype[deviceid]
        if(keytype == DLKey.DLKeyType.V3){
            if(InstallLock2Activity.mAllInstallableDevices_V3deviceType[deviceid]?.contains("universalmodule") == true){
                // Setting this flag makes every install screen finish itself in its onStart when
                // it comes back to the front.
                MainActivity.finishInstallActivities = true
                finish()
            }else if (InstallLock2Activity.mAllInstallableDevices_V3deviceType[deviceid]?.contains("danapad") == true) {
                val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
                dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.danapad_installed))
                dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.danapad_installed_long))
                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE, SoularCustomClass2.mContext!!.resources.getString(
                    R.string.ok)
                ) { dialog, i ->
                    MainActivity.finishInstallActivities = true
                    finish()
                }
                dialog.show()
            }else{
                // The delay gives the new key time to exist on the server before refreshKeys(true)
                // fetches the key list; refreshKeys then shows its own spinner.
                hideloading()
                showloading2()
                Handler().postDelayed({
                    hideloading2()
                    refreshKeys(true)
                },5000)
            }

        }else{
            MainActivity.finishInstallActivities = true
            finish()
        }
    }

    /**
     * Maps the enrollment failure status to user feedback: "AlreadyExists" and "PermissionError"
     * both show the same attention dialog, and any other status such as "Timeout" is shown as a
     * long toast "Installation failed: Timeout". The loading spinner is dismissed first.
     */
    fun enrollmentfailed(status: String){
        hideloading()
        if(status == "AlreadyExists"){
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
            dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.includefailnotdeletedfromserver))
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE, SoularCustomClass2.mContext!!.resources.getString(
                    R.string.ok)
            ) { dialog, i ->
            }
            dialog.show()
        }else if(status == "PermissionError"){
            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
            dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.includefailnotdeletedfromserver))
            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE, SoularCustomClass2.mContext!!.resources.getString(
                    R.string.ok)
            ) { dialog, i ->
            }
            dialog.show()
        }else{
            Toast.makeText(this, "Installation failed: " + status, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Triggered by a local broadcast of "ENROLLMENT_DONE", which is the only signal that the
     * request sent by enrollclicked succeeded.
     */
    val ENROLLMENT_DONE = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            if (intent?.action == "ENROLLMENT_DONE") {
                enrollmentdone()
            }
        }
    }

    val ENROLLMENT_FAILED = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val status = intent?.getStringExtra("status")
            // A failure broadcast without a "status" extra is ignored.
            if (intent?.action == "ENROLLMENT_FAILED" && status != null) {
                enrollmentfailed(status)
            }
        }
    }

    /**
     * Handles the "action_ble_disconnected" broadcast by hiding the spinner, but only while
     * visible. Status values 0 and 19 give no toast; any other, for example 8, shows "Disconnect
     * 8".
     */
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if(activity_is_visible){
                hideloading()
                val status = intent.getIntExtra("extra_disconnected_status", 0)
                if(status !== 0 && status !== 19){
                    Toast.makeText(context, "Disconnect " + status, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        activity_is_visible = true
        // Lets the whole install chain unwind when a later step has already set the finish flag.
        if(MainActivity.finishInstallActivities){
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        activity_is_visible = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the main spinner so it does not outlive the activity window.
        hideloading()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(ENROLLMENT_DONE)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ENROLLMENT_FAILED)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver)
    }

    /**
     * Requires a non-empty lock name, then asks another component via the "INSTALLLOCK_ENROLL2"
     * local broadcast to enroll serialToInstall under that name, for example serial plus "Front
     * door". The spinner stays up until a result or disconnect broadcast arrives.
     */
    fun enrollclicked(){
        val lockname = findViewById<EditText>(R.id.txt_installlock3_lockname)
        if(lockname.text.toString() == ""){
            Toast.makeText(this, "Please give the lock a name", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent("INSTALLLOCK_ENROLL2")
        intent.putExtra("serial", serialToInstall)
        intent.putExtra("lockname", findViewById<EditText>(R.id.txt_installlock3_lockname).text.toString())
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        showloading()

    }

    /**
     * Connects to the newly installed device over Bluetooth and reads its lock settings. It needs
     * the device's key in MainActivity.mKeys, which refreshKeys fills right before calling it.
     * Each failed precondition (no keys, no matching key, no configure permission, no adapter,
     * adapter off, auto-unlock service running, BLE service busy) shows a toast and returns before
     * any connection is tried.
     */
    fun loadsettingsfromlock(){
        if(MainActivity.mKeys.isEmpty()){
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        var deviceid = serialToInstall
        var key: DLKey? = null
        // Device ids are compared ignoring case; when several keys match, the last one in the list
        // wins.
        for( keyitem in MainActivity.mKeys){
            if (keyitem.getDeviceId().toUpperCase() == deviceid.toUpperCase()) {
                key = keyitem
            }
        }
        if( key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(! key.permissions.canLockConfigure()){
            Toast.makeText(this, "you have no permission to load locksettings", Toast.LENGTH_SHORT).show()
            return
        }

        // If the device object cannot be built from the key, the method shows a toast and
        // returns.
        val device: DLDevice = try {
            DLDevice.getDevice(key)
        } catch (e: Exception) {
            Toast.makeText(this, "Could not load device: " + e, Toast.LENGTH_SHORT).show()
            return
        }

        val mac = InstallLock2Activity.mAllInstallableDevices_MacAddress[key.getDeviceId().toUpperCase()]
        // Feeds the scan data and MAC address recorded during the scan on the previous screen into
        // the device before it connects.
        device.touch(
            InstallLock2Activity.mAllInstallableDevices_DLBleScanData.get(device.getDeviceId().toUpperCase()),
            -70,
            mac
        )

        if(SoularCustomClass2.mBluetoothAdapter == null){
            Toast.makeText(this, "mBluetoothAdapter == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(SoularCustomClass2.mBluetoothAdapter != null &&  SoularCustomClass2.mBluetoothAdapter?.isEnabled == false){
            Toast.makeText(this, "mBluetoothAdapter?.isEnabled == false", Toast.LENGTH_SHORT).show()
            return
        }

        if(isMyServiceRunning(LocationTrackingService::class.java, this)){
            Toast.makeText(this, "Can´ load lock settings. AutoUnlock is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        if (SoularCustomClass2.bluetoothLeEkeyService_busy){
            Toast.makeText(this, "Service Busy. App is still trying to connect to a lock", Toast.LENGTH_SHORT).show()
            return
        }

        showloading()

        // Marks the shared BLE service as in use so that other callers see it as busy; this method
        // does not clear the flag again.
        SoularCustomClass2.bluetoothLeEkeyService_busy = true
        mService = SoularCustomClass2.bleService

        if (mService != null) {
            mService!!.bleConnect(
                device?.getMacAddress(),
                key.getType(),
                2,
                object : BluetoothLeEkeyService.BLEConnectContinuation {
                    override fun callback(status: BluetoothLeEkeyService.BleStatus) {
                        // Any status other than Connected drops the connection and reports the
                        // status; the callback may run off the main thread, so UI work goes
                        // through runOnUiThread.
                        if (status != BluetoothLeEkeyService.BleStatus.Connected) {
                            if (mService != null) {
                                mService!!.bleDisconnect()
                            }
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@InstallLock3Activity, "could not connect " + status, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // Only devices that implement ConfigurableDevice are asked for their
                            // settings; for other devices nothing further happens and the spinner
                            // stays up.
                            if (device is ConfigurableDevice) {
                                val valididss = (device as ConfigurableDevice).validLockSettings
                                (device as ConfigurableDevice).getLockSettings(
                                    valididss,
                                    object : DanaDevice.SettingsContinuation() {
                                        override fun run(
                                            status: DanaDevice.Status?,
                                            antworttest: Map<LockSetting?, Int?>?
                                        ) {
                                            // The connection is dropped as soon as the settings
                                            // reply arrives, whether or not it succeeded.
                                            if (mService != null) {
                                                mService!!.bleDisconnect()
                                            }
                                            if (status != DanaDevice.Status.OKAY) {
                                                runOnUiThread {
                                                    hideloading()
                                                    Toast.makeText(
                                                        getApplicationContext(),
                                                        "failed to load settings, " + status,
                                                        Toast.LENGTH_SHORT
                                                    )
                                                        .show()
                                                }
                                                return
                                            }
                                            runOnUiThread {
                                                hideloading()
                                                // The reply map is cast from nullable keys and
                                                // values to non-null ones without checking its
                                                // entries.
                                                showsettings_withlockinrange(antworttest as Map<LockSetting, Int>?)
                                            }
                                        }
                                    })
                            }
                        }
                    }
                })
        }
    }

    /**
     * Works out the device kind from which settings the device returned and passes a type tag on.
     * For example, a map with RELAY_2_TIME_ACTIVE but no BRAKE_AND_GO_BACK, read with a V3 key,
     * gives "umV3". BRAKE_AND_GO_BACK is checked first, so it wins when several of these keys are
     * present.
     */
    fun showsettings_withlockinrange(antworttest:  Map<LockSetting, Int>?){
        if(antworttest == null){
            Toast.makeText(
                getApplicationContext(),
                "Settings received are empty",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        if(MainActivity.mKeys.isEmpty()){
            Toast.makeText(this, "mKeys.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        // Looks up the key again the same way as loadsettingsfromlock, only to learn its V2 or V3
        // type.
        var deviceid = serialToInstall
        var key: DLKey? = null
        for( keyitem in MainActivity.mKeys){
            if (keyitem.getDeviceId().toUpperCase() == deviceid.toUpperCase()) {
                key = keyitem
            }
        }
        if( key == null){
            Toast.makeText(this, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        if(antworttest.containsKey(LockSetting.BRAKE_AND_GO_BACK) ){
            if(key.getType().name == "V3"){
                showsettings_step2(antworttest, "lockV3")
            }else{
                showsettings_step2(antworttest, "lockV2")
            }
        }else if(antworttest.containsKey(LockSetting.RELAY_2_TIME_ACTIVE)){
            if(key.getType().name == "V3"){
                showsettings_step2(antworttest, "umV3")
            }else{
                showsettings_step2(antworttest, "umV2")
            }
        }else if(antworttest.containsKey(LockSetting.RELAY_1_TIME_ACTIVE)){
            // A device that reports only RELAY_1_TIME_ACTIVE is tagged "umV1" whatever its key
            // type.
            showsettings_step2(antworttest, "umV1")
        }else{
            Toast.makeText(getApplicationContext(), "unknown device", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores the map in the companion so the next screen can read it, then starts
     * InstallLock4V3Activity with no extras.
     */
    fun showsettings_step2(antworttest:  Map<LockSetting, Int>, locktype: String){
        mlocktype = locktype
        msettingsinstallation = antworttest.toMutableMap()
        startActivity(Intent(this, InstallLock4V3Activity::class.java))
    }

    companion object{
        /**
         * Serial of the device being installed; it is shared by this screen's steps and outlives
         * the activity.
         */
        var serialToInstall: String = ""
        /**
         * Settings read from the device, set just before InstallLock4V3Activity starts; null until
         * then.
         */
        var msettingsinstallation: MutableMap<LockSetting, Int>? = null
    }

    /**
     * Type tag chosen by showsettings_withlockinrange. Unlike msettingsinstallation, it is stored
     * on this activity instance.
     */
    var mlocktype: String = ""

    /**
     * Reference to the shared BLE service, taken from SoularCustomClass2.bleService when a
     * settings read starts.
     */
    var mService: BluetoothLeEkeyService? = null

    /**
     * Downloads the user's key list from the server, stores it encrypted in preferences, rebuilds
     * MainActivity.mKeys and then reads settings from the new lock. If no username or token is
     * stored, it does nothing and shows no message. showresponse controls the spinner and the
     * toasts, but not the call to loadsettingsfromlock.
     */
    fun refreshKeys(showresponse: Boolean)
    {
        val sharedPref = getSharedPreferences(
            "myprefs", 0)
        val username = sharedPref.getString(
            "com.gallanor.danalockde.userusername",
            "")
        if(username.length > 0){
            val token = sharedPref.getString(
                "com.gallanor.danalockde.usertoken",
                "")
            if(token.length > 0) {
                // the key for the stored credentials is derived from the dana_blue resource
                val list = resources.getString(R.string.dana_blue).reversed().toString().removeRange(
                    0,
                    5
                ).toString()
                // Builds the encryption key from a fixed prefix and reordered pieces of the
                // resource string. The same steps are repeated in the success path, and both must
                // stay identical or the saved keys cannot be decrypted with the token's key.
                val blue = StringBuilder("LnzPr").append(
                    list.removeRange(5, list.length).toString()
                        .reversed().toString()
                ).append(
                    list.removeRange(0, 5).toString()
                ).toString()
                // The stored token is kept encrypted; the decrypted value becomes the Bearer
                // credential.
                val decryptedMessage: String =
                    AesCbcWithIntegrity.decryptString(
                        AesCbcWithIntegrity.CipherTextIvMac(token),
                        AesCbcWithIntegrity.keys(blue)
                    )
                // Seconds since device boot, from elapsedRealtime rather than wall-clock time,
                // sent in the request body as "time".
                val tribbleSeconds: Long = SystemClock.elapsedRealtime() / 1000
                val jsonObject = JSONObject(
                    mapOf("grant_type" to "client_credentials" ,
                        "time" to tribbleSeconds)
                )
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
                val usernameEncoded = URLEncoder.encode(Regex("\\s").replace(username, ""), "UTF-8")
                val request_url = danaserver + "/ekey/v2/users/" + usernameEncoded + "/keys"
                val client = okhttp3.OkHttpClient()
                val request = okhttp3.Request.Builder().url(request_url).post(body).addHeader("Authorization", "Bearer " + decryptedMessage).build()
                if(showresponse){
                    showloading()
                }
                // enqueue runs the callbacks on OkHttp's worker thread, which is why every UI
                // change below goes through runOnUiThread.
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                        if(showresponse) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(
                                    this@InstallLock3Activity,
                                    "ERROR " + e,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                    override fun onResponse(call: okhttp3.Call?, response: okhttp3.Response?) {
                        if(showresponse) {
                            runOnUiThread {
                                hideloading()
                            }
                        }
                        // The body is read once here, before the status code is checked, because
                        // an OkHttp response body can be consumed only once.
                        var responsebody = response?.body()?.string()
                        if(response != null && response?.code() == 200){
                            runOnUiThread {
                                if(showresponse) {
                                    Toast.makeText(this@InstallLock3Activity, R.string.keysrefreshed, Toast.LENGTH_SHORT).show()
                                }
                                val list = resources.getString(R.string.dana_blue).reversed().toString().removeRange(
                                    0,
                                    5
                                ).toString()
                                val blue = StringBuilder("LnzPr").append(
                                    list.removeRange(5, list.length).toString()
                                        .reversed().toString()
                                ).append(
                                    list.removeRange(0, 5).toString()
                                ).toString()
                                // The raw JSON reply is encrypted with the same key and saved
                                // under the userkeys preference, replacing the earlier copy.
                                val encryptedMsg = AesCbcWithIntegrity.encrypt(
                                    responsebody,
                                    AesCbcWithIntegrity.keys(blue)
                                )
                                val sharedPref = getSharedPreferences(
                                    "myprefs", 0)
                                val editor = sharedPref.edit()
                                editor.putString(
                                    "com.gallanor.danalockde.userkeys",
                                    encryptedMsg.toString()
                                )
                                editor.commit()
                                // The list is cleared before parsing. If both arrays fail to
                                // parse, mKeys stays empty, and loadsettingsfromlock then stops at
                                // its empty check.
                                MainActivity.mKeys.clear()
                                try {
                                    // V2 keys come from the "PLCIRS" array and V3 keys from
                                    // "keys". Each has its own try block, so a missing array does
                                    // not stop the other from loading.
                                    MainActivity.mKeys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(responsebody).getJSONArray("PLCIRS")))
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                try {
                                    MainActivity.mKeys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(responsebody).getJSONArray("keys")))
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                // Clears the cached device list so that devices are built again
                                // from the new keys.
                                MainActivity.mAllDevices.clear()
                                loadsettingsfromlock()
                            }
                        }else if(response != null && response?.code() == 401){
                            // On 401 a new access token is requested and the whole refresh runs
                            // again with the same showresponse flag. If the token request fails,
                            // its error text is shown.
                            SDUhelperclass.getnewuseraccesstoken("refreshKeys"){ success: Boolean, error: String ->
                                runOnUiThread {
                                    if(success) {
                                        refreshKeys(showresponse)
                                    }else{
                                        Toast.makeText(this@InstallLock3Activity, error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }else{
                            // Any other status code, such as 500, shows "500" followed by the
                            // failure text, and only when showresponse is true.
                            runOnUiThread {
                                if(showresponse) {
                                    Toast.makeText(this@InstallLock3Activity, response?.code().toString() + " " + getString(R.string.keysrefreshed_failed), Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Returns true if a running service's class name matches exactly, for example while
     * LocationTrackingService is running auto-unlock. Integer.MAX_VALUE asks for every running
     * service the system reports.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Creates a new dialog on every call and replaces the stored reference; hideloading dismisses
     * only the most recent one.
     */
    fun showloading(){
        loadingisvisible = true
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        progressDialog!!.setCancelable(false)
        // The transparent window background leaves only the layout's spinner visible.
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    fun hideloading(){
        if(loadingisvisible){
            progressDialog!!.dismiss()
            loadingisvisible = false
        }
    }

    /**
     * Same spinner as showloading, but with no visibility flag; it is used only for the 5 second
     * wait in enrollmentdone.
     */
    fun showloading2(){
        progressDialog2 = Dialog(this, R.style.progress_dialog)
        progressDialog2!!.setContentView(R.layout.dialog)
        progressDialog2!!.setCancelable(false)
        progressDialog2!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog2!!.show()
    }

    /**
     * Called only from the delayed task that follows showloading2, so the dialog has already been
     * created.
     */
    fun hideloading2(){
        progressDialog2!!.dismiss()
    }

}
