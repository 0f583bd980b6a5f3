/*
 * Holds the app's shared in-memory device and key tables and sends the user's stored login token
 * to backend services. Each network method first reads the username and an encrypted token from
 * the "myprefs" preferences, rebuilds a key string from a string resource, and decrypts the token
 * with AesCbcWithIntegrity. It then sends an asynchronous OkHttp request to firebaseserver or
 * danaserver. Results are only logged, except for notifications, which are saved to preferences
 * and then shown in NotificationsActivity. showloading and hideloading share the single
 * progressDialog field.
 */
package com.gallanor.danalockde

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.prirevel.blescans.DLBleScanData
import com.prirevel.devices.models.DLDevice
import com.prirevel.keys.DLKey
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class MainActivity : AppCompatActivity() {

    /**
     * Companion members are static, so every screen reads and writes the same collections for the
     * whole process lifetime, not per activity instance.
     */
    companion object {
        var finishInstallActivities = false

        /**
         * These maps are parallel tables that share one String key per entry, so adding or
         * removing an entry should touch each map that holds that key.
         */
        val mAllDevices = HashMap<String, DLDevice>()
        val mAllDevices_DLBleScanData = HashMap<String, DLBleScanData>()
        val mAllDevices_MacAddress = HashMap<String, String>()
        val mAllDevices_ScanResult = HashMap<String, ScanResult>()
        val mAllDevices_lastseen = HashMap<String, Long>()
        val mAllDevices_lockstate = HashMap<String, Int>()
        val mAllDevices_BatteryLevel = HashMap<String, Int>()
        val mAllDevices_FirmwareVersion = HashMap<String, String>()
        val mKeys = ArrayList<DLKey>()

        /**
         * rVkeys_selected is an index into rVkeys; it stays 0 when nothing has been chosen, which
         * is only a valid position if the list is non-empty.
         */
        val rVkeys = ArrayList<String>()
        var rVkeys_selected: Int = 0

        var deviceswidth = 1000
    }

    /**
     * Holds only the most recent dialog from showloading; hideloading dismisses whatever this
     * field points to.
     */
    private var progressDialog: Dialog? = null

    // Send FCM token to firebase
    fun sendregistrationtoken(fcmtoken: String) {

        // Both the username and the encrypted token must be non-empty, otherwise the method
        // returns without any request.
        val preferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val oldToken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (oldToken.length > 0) {
                // Concat secret
                var key = resources.getString(R.string.dana_blue)
                // Key assembly: reverse the resource string and drop its first 5 characters; key1
                // keeps everything after the next 5, key keeps only those 5, which are reversed
                // back and prefixed with "LnzPr", then key1 is appended. The resource must be at
                // least 10 characters long, or removeRange throws.
                key = key.reversed().toString()
                key = key.removeRange(0, 5).toString()
                var key1 = key.removeRange(0, 5).toString()
                key = key.removeRange(5, key.length).toString()
                key = "LnzPr" + key.reversed().toString()
                key += key1
                // The assembled string is passed to AesCbcWithIntegrity.keys to build the secret
                // that decrypts the stored token; the stored value is parsed into its
                // CipherTextIvMac form first.
                val secret = AesCbcWithIntegrity.keys(key)
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldToken)
                val token = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

                val client = OkHttpClient()
                val server = firebaseserver + "storefcmtoken"
                val mediatype = MediaType.parse("application/json; charset=utf-8")
                // Dots are escaped and then the whole name is upper-cased, so "a.b" becomes
                // "a%2Eb" and then "A%2EB"; the server receives this form, not the raw username.
                val usernameencoded = username.replace(".", "%2E")
                val username_upper = usernameencoded.toUpperCase()
                val language = resources.getString(R.string.language)

                // The language value comes from a string resource, so it follows the device's
                // resource locale.
                val json = JSONObject(mapOf("username" to username_upper, "token" to token, "fcmtoken" to fcmtoken, "language" to language)).toString()
                val body = RequestBody.create(mediatype, json)
                val request = Request.Builder()
                        .url(server)
                        .post(body)
                        .build()
                // enqueue returns at once; both callbacks run on an OkHttp background thread,
                // which is why they only log and touch no views.
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        if (!response!!.isSuccessful) {
                            Log.d("FCM", "Firebase error %d " + response.code() + " sending token")
                        } else {
                            Log.d("FCM", "FCM Token send to firebase successful")
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.d("FCM", "Firebase error " + e!!.message + " sending token")
                    }
                })
            }
        }
    }

    /**
     * removes the fcm token from firebase
     */
    fun removefcmtoken() {

        // Same guards, key assembly and decryption as sendregistrationtoken, but the request body
        // carries only the username and the decrypted token.
        val preferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val oldToken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (oldToken.length > 0) {
                // Concat secret
                var key = resources.getString(R.string.dana_blue)
                key = key.reversed().toString()
                key = key.removeRange(0, 5).toString()
                var key1 = key.removeRange(0, 5).toString()
                key = key.removeRange(5, key.length).toString()
                key = "LnzPr" + key.reversed().toString()
                key += key1
                val secret = AesCbcWithIntegrity.keys(key)
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldToken)
                val token = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

                val client = OkHttpClient()
                val server = firebaseserver + "removefcmtoken"
                val mediatype = MediaType.parse("application/json; charset=utf-8")
                val usernameencoded = username.replace(".", "%2E")
                val username_upper = usernameencoded.toUpperCase()

                val json = JSONObject(mapOf("username" to username_upper, "token" to token)).toString()
                val body = RequestBody.create(mediatype, json)
                val request = Request.Builder()
                        .url(server)
                        .post(body)
                        .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        if (!response!!.isSuccessful) {
                            Log.d("FCM", "Firebase error %d " + response.code() + " remove token")
                        } else {
                            Log.d("FCM", "FCM Token successfully removed from Firebase")
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.d("FCM", "Firebase error " + e!!.message + " remove token")
                    }
                })
            }
        }
    }

    /**
     * Removes single token
     */
    fun removesingletoken(token: String) {

        // Concat secret
        var key = resources.getString(R.string.dana_blue)
        // Unlike the other methods, the encrypted token comes from the caller rather than
        // preferences, and no username check is made first.
        key = key.reversed().toString()
        key = key.removeRange(0, 5).toString()
        var key1 = key.removeRange(0, 5).toString()
        key = key.removeRange(5, key.length).toString()
        key = "LnzPr" + key.reversed().toString()
        key += key1
        val secret = AesCbcWithIntegrity.keys(key)
        val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(token)
        val jwt = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

        val client = OkHttpClient()
        // The decrypted value is sent as a Bearer header on a DELETE request with no body; only a
        // non-success code or an IO failure is logged.
        val server = danaserver + "/oauth/v2/user/token"
        val request = Request.Builder()
                .url(server)
                .delete()
                .addHeader("Authorization", "Bearer " + jwt)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call?, response: Response?) {
                if (!response!!.isSuccessful) {
                    Log.e("LOGIN", "Firebase error %d " + response.code() + " removing single token")
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.e("LOGIN", "Firebase error " + e!!.message + " removing single token")
            }
        })
    }

    /**
     * My notifications
     */
    fun getnotifications() {

        // Requires the same stored username and token as the other methods before fetching
        // advertisements.
        val preferences = this.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = preferences.getString("com.gallanor.danalockde.userusername", "")

        if (username.length > 0) {
            val oldToken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (oldToken.length > 0) {

                // Concat secret
                var key = resources.getString(R.string.dana_blue)
                key = key.reversed().toString()
                key = key.removeRange(0, 5).toString()
                var key1 = key.removeRange(0, 5).toString()
                key = key.removeRange(5, key.length).toString()
                key = "LnzPr" + key.reversed().toString()
                key += key1
                val secret = AesCbcWithIntegrity.keys(key)
                val cipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(oldToken)
                val token = AesCbcWithIntegrity.decryptString(cipherTextIvMac, secret)

                val client = OkHttpClient()
                val server = danaserver + "/ekey/v3/advertisements"
                val request = Request.Builder()
                        .url(server)
                        .get()
                        .addHeader("Authorization", "Bearer " + token)
                        .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        if (response != null) {
                            // The body can be read only once, so it is kept as a string and reused
                            // for both parsing and logging; a body that is not a JSON object makes
                            // the JSONObject constructor throw.
                            val bodyfromresponse = response.body()?.string()
                            val jsonObject = JSONObject(bodyfromresponse!!)
                            Log.d("NOTIFICATIONS", "All devices: " + bodyfromresponse)
                            // startActivity must run on the main thread. The preference is written
                            // inside the same block, before the activity starts.
                            this@MainActivity.runOnUiThread {
                                val myPrefs = this@MainActivity.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                                val myEditor = myPrefs.edit()
                                myEditor.putString("notifications", jsonObject.toString())
                                // commit writes synchronously, so the "notifications" value is
                                // stored before NotificationsActivity is launched and can read it.
                                myEditor.commit()

                                val intentnotifications = Intent(this@MainActivity, NotificationsActivity::class.java)
                                this@MainActivity.startActivity(intentnotifications)
                            }
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.e("NOTIFICATIONS", "Server error " + e!!.message)
                    }
                })
            }
        }
    }

    /**
     *  Some helper functions for progress dialog
     */
    fun showloading() {
        // Every call builds a new Dialog from R.layout.dialog and replaces the field's reference.
        // Because it is not cancelable, the back button cannot close it, and only hideloading
        // removes it.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        // A transparent window background lets only the layout's content show over the screen.
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        // The safe call makes this a no-op if showloading was never called.
        progressDialog?.dismiss()
    }
}
