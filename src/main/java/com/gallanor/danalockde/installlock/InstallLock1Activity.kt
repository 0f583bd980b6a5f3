/*
 * Runs the first step of lock installation: it shows whether Bluetooth is on with location
 * permission granted, and whether the server accepts the stored user token, then moves on to
 * InstallLock2Activity. A receiver registered in onCreate listens for adapter state changes and
 * calls bluetoothTurnedOn or bluetoothTurnedOff. The first of these runs checkBTpermissions, whose
 * answer comes back through onRequestPermissionsResult, and all of them set the same
 * img_bluetoothok icon. checkserver decrypts the stored token, calls the user info endpoint
 * asynchronously and marks img_serverok on success, running itself again after a token refresh on
 * 401. showloading and hideloading share progressDialog around that call.
 */
package com.gallanor.danalockde.installlock

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class InstallLock1Activity : AppCompatActivity() {

    /**
     * Holds only the dialog created by the latest showloading call, and that is the one
     * hideloading dismisses.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installlock1)


        //check for manager
        val lockmanager = "gerdalock"
        if (lockmanager != "gerdalock")
        {
            val tface =
                Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val headertext = findViewById<TextView>(R.id.installlock1_header)
            headertext.setTypeface(tface)
        }

        // Going back just closes this screen; nothing is saved or reset.
        findViewById<ImageButton>(R.id.btn_back_installlock1).setOnClickListener(View.OnClickListener {
            finish()
        })

        findViewById<Button>(R.id.btn_goahead_installlock1).setOnClickListener(View.OnClickListener {
            //continue to next activity
            val intent = Intent(this, InstallLock2Activity::class.java)
            startActivity(intent)
        })

        // The receiver is registered only when the shared adapter exists; onDestroy unregisters
        // it.
        if (SoularCustomClass2.mBluetoothAdapter != null)
        {
            //Broadcast for Bluetooth state changes
            val BTIntent = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(mBroadcastReceiver1, BTIntent)
        }

        //check if already on
        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == true)
        {
            // Covers Bluetooth that was already on before the receiver was registered, because
            // ACTION_STATE_CHANGED fires only on a change.
            findViewById<ImageView>(R.id.img_bluetoothok).setImageDrawable(resources.getDrawable(R.drawable.icon_ok))
            checkBTpermissions()
        }

        // Runs whatever the Bluetooth state is; the server icon depends only on the stored login.
        checkserver()
    }

    override fun onStart() {
        super.onStart()
        //check if finishInstallActivities = true then we have to close
        if (MainActivity.finishInstallActivities)
        {
            // The flag is shared through MainActivity and is cleared before finishing, so one
            // setting of it closes this screen once and a later start stays open.
            MainActivity.finishInstallActivities = false
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //receiver for Bluetooth
        if (SoularCustomClass2.mBluetoothAdapter != null)
        {
            unregisterReceiver(mBroadcastReceiver1)
        }
    }

    private  val mBroadcastReceiver1 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // ERROR is the default when the extra is missing, and it matches none of the
                // branches below, so such broadcasts do nothing.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

                when (state) {
                    BluetoothAdapter.STATE_OFF -> bluetoothTurnedOff()
                    BluetoothAdapter.STATE_ON -> bluetoothTurnedOn()
                    // Transitional states only log; the icon changes on the final ON or OFF.
                    BluetoothAdapter.STATE_TURNING_OFF -> println ("onReceive: STATE_TURNING_OFF")
                    BluetoothAdapter.STATE_TURNING_ON -> println ("onReceive: STATE_TURNING_ON")
                }
            }
        }
    }

    fun bluetoothTurnedOff()
    {
        // Re-reads isEnabled instead of relying on the broadcast alone, so the cancel icon appears
        // only while the adapter reports disabled.
        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == false) {
            findViewById<ImageView>(R.id.img_bluetoothok).setImageDrawable(resources.getDrawable(R.drawable.icon_cancel))
        }
    }

    fun bluetoothTurnedOn()
    {
        if (SoularCustomClass2.mBluetoothAdapter != null && SoularCustomClass2.mBluetoothAdapter?.isEnabled == true) {
            findViewById<ImageView>(R.id.img_bluetoothok).setImageDrawable(resources.getDrawable(R.drawable.icon_ok))
            // Location permission is checked each time Bluetooth turns on, and a missing
            // permission replaces the ok icon with cancel.
            checkBTpermissions()
        }
    }

    fun checkserver()
    {
        val sharedPreference: SharedPreferences =  getSharedPreferences("myprefs",Context.MODE_PRIVATE)
        val userusername = sharedPreference.getString("com.gallanor.danalockde.userusername","")
        // Without a stored username, or without a token below, the check is skipped and the server
        // icon keeps its layout default.
        if (userusername.length > 0)
        {
            //check if server running ok
            //get access token
            val currusertoken = sharedPreference.getString("com.gallanor.danalockde.usertoken","")
            if (currusertoken.length > 0)
            {
                //get userkey
                val secretuserkey = resources.getString(R.string.dana_blue).reversed()
                // The key string comes from the dana_blue resource: reversed, its first five
                // characters dropped, then split into everything after the next five characters
                // and those five characters reversed back. For a reversed string of 20 characters,
                // the trimmed string has 15, part 1 is its last 10 and part 2 its first 5.
                val shortersecretuserkey = secretuserkey.removeRange(0,5)
                val shortersecretuserkey1 = shortersecretuserkey.removeRange(0,5)
                val shortersecretuserkey2 = shortersecretuserkey.removeRange(5,shortersecretuserkey.length)
                val shortersecretuserkey3 = shortersecretuserkey2.reversed()
                // keys takes the fixed prefix followed by the two parts, with the reversed five
                // characters first.
                val keyfour = AesCbcWithIntegrity.keys("LnzPr$shortersecretuserkey3$shortersecretuserkey1")
                //get cipher message
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(currusertoken)
                // The stored token is kept encrypted; CipherTextIvMac parses the stored string and
                // decryptString recovers the bearer token with the derived keys.
                val usertoken = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keyfour)
                //suceeeded and we have usertoken

                val requestUrl = "$danaserver" + "/oauth/v2/user/info"
                val request = Request.Builder().url(requestUrl).get().addHeader("Authorization", "Bearer $usertoken").build()
                val client = OkHttpClient()
                // showloading runs before enqueue so the dialog covers the whole request; both
                // callbacks hide it again.
                showloading()
                // enqueue runs the request on an OkHttp background thread, so every view change in
                // the callbacks goes through runOnUiThread.
                client.newCall(request!!).enqueue(object: Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread {
                            hideloading()
                        }
                        response?.close()

                        // Only 401 and 200 are handled; any other status just leaves the server
                        // icon unchanged once the dialog is hidden.
                        if (response != null && response.code() == 401)
                        {
                            //user access token invalid - need to refresh
                            SDUhelperclass.getnewuseraccesstoken("checkserver") { success, error ->
                                runOnUiThread {
                                    if (success) {
                                        // After a successful refresh, checkserver starts again
                                        // from the top, re-reading and decrypting the stored token
                                        // and showing a new loading dialog.
                                        checkserver()
                                    }
                                    else {
                                        Toast.makeText(
                                            this@InstallLock1Activity,
                                            error,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                        else if (response != null && response.code() == 200)
                        {
                            runOnUiThread {
                                findViewById<ImageView>(R.id.img_serverok).setImageDrawable(
                                    resources.getDrawable(
                                        R.drawable.icon_ok
                                    )
                                )
                            }
                        }
                    }

                    // A network failure hides the dialog without changing the server icon.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            //TODO: wie zeige ich an, ob Server erreichbar oder nicht?
                            hideloading()
                        }
                    }
                })
            } //end if usertoken length > 0
        } // end if username > 0
    } //end fun

    /**
     * Below API 23 permissions are granted at install, so nothing is checked. If either location
     * permission is missing, the Bluetooth icon is set to cancel and both are requested under code
     * 1001.
     */
    fun checkBTpermissions()
    {
        // Check permissions on runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Permission Checks
            val permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
            val permissionCheck2 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")

            // checkSelfPermission returns PERMISSION_GRANTED, which is 0, for a granted
            // permission, so any other value means that permission is missing.
            if (permissionCheck != 0 || permissionCheck2 != 0) {
                findViewById<ImageView>(R.id.img_bluetoothok).setImageDrawable(resources.getDrawable(R.drawable.icon_cancel))
                requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"), 1001) //Any number
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            1001 -> {
                // Counts denied entries: results [GRANTED, DENIED] give 1 and the cancel icon,
                // while [GRANTED, GRANTED] give 0 and the ok icon.
                if (grantResults.isNotEmpty() && grantResults.count { permission -> permission == PackageManager.PERMISSION_DENIED } == 0)
                {
                    findViewById<ImageView>(R.id.img_bluetoothok).setImageDrawable(resources.getDrawable(R.drawable.icon_ok))
                }
                else
                {
                    findViewById<ImageView>(R.id.img_bluetoothok).setImageDrawable(resources.getDrawable(R.drawable.icon_cancel))
                }
            }
        }
    }

    fun showloading()
    {
        progressDialog = Dialog (this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Not cancelable, so the user cannot dismiss it and only hideloading closes it.
        progressDialog?.setCancelable(false)
        // Transparent window background so only the R.layout.dialog content shows over the screen.
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading()
    {
        // Does nothing if showloading never ran.
        progressDialog?.dismiss()
    }
}
