/*
 * Main screen that keeps the app-wide lock state in companion collections, wires the navigation
 * drawer and action bar, saves scan data to shared preferences, logs the user out and refreshes
 * the key list. When the menu is created, onCreateOptionsMenu attaches the drawer listeners, and
 * the refresh entry calls refreshKeys(true). refreshKeys first rebuilds mKeys from the encrypted
 * "userkeys" preference, then posts to the server; on success it stores the response, reloads
 * mKeys through AppGlobal.getKeys and redraws the list. OkHttp callbacks run on a background
 * thread and reach the UI only through runOnUiThread. logout clears the preferences and the shared
 * collections before returning to LoginActivity.
 */
package com.gallanor.danalockde

import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.support.constraint.ConstraintLayout
import android.support.design.widget.NavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.google.gson.Gson
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key
import com.gallanor.danalockde.appsettings.AppsettingsActivity
import com.gallanor.danalockde.installlock.InstallLock1Activity
import com.gallanor.danalockde.notifications.notifications
import com.gallanor.danalockde.useraccount.useraccount
import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Drawer state and the options menu are per instance, while the device and key collections live in
 * the companion and are shared by every instance.
 */
class MainActivity : AppCompatActivity() {

    var mDrawerLayout: DrawerLayout? = null
    private var mToggle: ActionBarDrawerToggle? = null

    var mymenu:Menu? = null

    /**
     * Serializes the companion maps with Gson into "myprefs". Nothing is written if the MAC map or
     * the ScanResult map is empty. Each ScanResult gets its own preference, so key "AA" is stored
     * under "com.gallanor.danalockde.ScanResult_AA". Battery levels are written last, and only
     * if that map is non-empty.
     */
    fun storescandatainprefs() {
        val gson = Gson()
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
        unregisterReceiver(this.mBroadcastReceiver1);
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

    /**
     * Static for the life of the process, so the data survives activity recreation and every
     * MainActivity sees the same maps.
     */
    companion object {

        private var rVkeys_selected: Int = 0
        private val mKeys = ArrayList<DLKey>()
        private val mAllDevices_lastseen = HashMap<String, Long>()
        private val mAllDevices = HashMap<String, DLDevice>()
        private val mAllDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        private val mAllDevices_MacAddress = HashMap<String, String>()
        private val mAllDevices_ScanResult = HashMap<String, ScanResult>()
        private val mAllDevices_BatteryLevel = HashMap<String, Int>()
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
                    // Saves the raw response body under the same "userkeys" preference that the
                    // start of refreshKeys reads, then rebuilds mKeys from AppGlobal.getKeys.
                    fun onResponseRefreshKeys(theResponse:String) {
                        runOnUiThread {
                            //update keys
                            val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            prefs.edit().putString("com.gallanor.danalockde.userkeys", theResponse).commit()


                            MainActivity.mKeys.clear()
                            MainActivity.mKeys.addAll(AppGlobal.getKeys(this@MainActivity))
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

}
