/*
 * Runs the lock screen's background work: it asks the user before stopping the tracking or widget
 * service, dims the lock and unlock buttons while a lock connection runs, and sends events to two
 * servers. sendlog, sendpushevent and getaliasdict share one preparation step. Each reads the
 * saved username and encrypted token from the "myprefs" preferences and does nothing if either is
 * empty. It then decrypts the token with AesCbcWithIntegrity and enqueues an OkHttp request whose
 * callback runs later, off the calling thread. getaliasdict writes its results back into the same
 * preferences under the allmacs and aliasdict keys.
 */
package com.gallanor.danalockde

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * All dialogs are built with this activity as their owner, but their text comes from
 * SoularCustomClass2.mContext, so that context must be set before any dialog method is called.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set true by connectToLockProgressStarted and false by connectToLockProgressDone; nothing in
     * this class reads it.
     */
    var UiIsBlocked = false

    /**
     * The negative button has an empty listener, so choosing to keep tracking only closes the
     * dialog.
     */
    fun AUinprogress_asktostop() {
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
        dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.AUinprogress))
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.keepAU),
            DialogInterface.OnClickListener { _, _ -> }
        )
        // Only this button stops LocationTrackingService; both SDK branches make the same
        // stopService call.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.cancelAU),
            DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(this, LocationTrackingService::class.java)
                if (Build.VERSION.SDK_INT < 26) {
                    stopService(intent)
                } else {
                    stopService(intent)
                }
            }
        )
        dialog.show()
    }

    /**
     * Works like AUinprogress_asktostop, but with the widget strings and WidgetService.
     */
    fun Widgetinprogress_asktostop() {
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
        dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
        dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.WIDGETinprogress))
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.keepWIDGET),
            DialogInterface.OnClickListener { _, _ -> }
        )
        // Choosing to cancel stops WidgetService; both SDK branches below run the same call.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.cancelWIDGET),
            DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(this, WidgetService::class.java)
                if (Build.VERSION.SDK_INT < 26) {
                    stopService(intent)
                } else {
                    stopService(intent)
                }
            }
        )
        dialog.show()
    }

    /**
     * Call this before a lock connection starts and connectToLockProgressDone after it ends; the
     * two set opposite values for the scanner, the button alpha and UiIsBlocked.
     */
    fun connectToLockProgressStarted() {
        stopBLEscanner()
        var buttonlock = findViewById(R.id.btn_lock) as ImageButton
        // An alpha of 0.5 only dims the button; it stays enabled, so nothing here blocks a tap.
        buttonlock.alpha = 0.5f
        var buttonunlock = findViewById(R.id.btn_unlock) as ImageButton
        buttonunlock.alpha = 0.5f
        UiIsBlocked = true
    }

    /**
     * Undoes connectToLockProgressStarted and puts both buttons back to full opacity.
     */
    fun connectToLockProgressDone() {
        // The scanner is restarted only when this app's process is in the foreground, so a
        // connection that ends while the app is in the background leaves scanning stopped.
        if (appInForeground(this)) startBLEscanner()
        var buttonlock = findViewById(R.id.btn_lock) as ImageButton
        buttonlock.alpha = 1f
        var buttonunlock = findViewById(R.id.btn_unlock) as ImageButton
        buttonunlock.alpha = 1f
        UiIsBlocked = false
    }

    /**
     * Returns false when the system gives back a null process list or when no process named after
     * this package has IMPORTANCE_FOREGROUND.
     */
    fun appInForeground(context: Context): Boolean {
        val am = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        if (runningProcesses != null) {
            for (processInfo in runningProcesses) {
                if (processInfo.processName == context.packageName && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Battery levels keyed by upper-case MAC, shared by all instances; sendlog fills it from
         * preferences when a lookup misses.
         */
        val mAllDevices_BatteryLevel = HashMap<String, Int>()
    }

    /**
     * The batterylevel argument is used only when neither the shared map nor the stored map has a
     * level for mac.
     */
    fun sendlog(mac: String, eventid: Int, batterylevel: Int, errorcount: Int, latchcount: Int, unlatchcount: Int, locktime: Int) {
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs!!.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.length > 0) {
            val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
            if (usertoken.length > 0) {
                // The key is built from the reversed resource string by cutting it. For example,
                // if the reversed string has 20 characters, enc_secret_key is characters 5 to 19,
                // enc_secret_iv is characters 10 to 19, and enc_secret_hmac_key is characters 5 to
                // 9.
                val keyshashed = resources.getString(R.string.dana_blue).reversed()!!
                var enc_secret_key = keyshashed.removeRange(0, 5)
                var enc_secret_iv = enc_secret_key.removeRange(0, 5)
                var enc_secret_hmac_key = enc_secret_key.removeRange(5, enc_secret_key.length)
                // The password passed to keys() is the fixed prefix, then the 5-character slice
                // reversed, then the iv slice. sendpushevent and getaliasdict derive it the same
                // way, so all three must stay identical.
                val secret_keys = AesCbcWithIntegrity.keys("LnzPr" + enc_secret_hmac_key.reversed() + enc_secret_iv)
                var token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                    secret_keys
                )
                // The map is keyed in upper case, so mac is upper-cased for this lookup, while the
                // request URL below uses mac as given.
                var batterylev = mAllDevices_BatteryLevel.get(mac.toUpperCase())
                if (batterylev == null) {
                    val gson = Gson()
                    // fall back to the battery levels stored in the preferences
                    var battlevels : HashMap<String, String> = HashMap<String, String>()
                    var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    // The stored value is a JSON object of MAC to level text; an empty value
                    // leaves battlevels empty.
                    var battlevelstemp = prefs!!.getString("com.gallanor.danalockde.mAllDevices_BatteryLevel", "")!!
                    if (battlevelstemp!!.length>0) {
                        val type = object : TypeToken<HashMap<String, String?>>() {}.getType()
                        battlevels = gson.fromJson(battlevelstemp, type)
                    }
                    for ((key,value) in battlevels!!) {
                        // Stored keys are copied as they are, so the lookup below finds a level
                        // only if it was stored under an upper-case key. A non-numeric or null
                        // value makes parseInt throw.
                        mAllDevices_BatteryLevel.put(key, Integer.parseInt(value))
                    }
                    batterylev = mAllDevices_BatteryLevel.get(mac.toUpperCase())
                    if (batterylev == null)
                        batterylev = batterylevel
                }
                // Nested so that the body is {"log": {...}} with the seven fields; batterylev
                // replaces the caller's battery level.
                var jsonparams = JSONObject(mapOf("log" to mapOf("mac" to mac, "eventid" to eventid, "batterylevel" to batterylev, "errorcount" to errorcount, "latchcount" to latchcount, "unlatchcount" to unlatchcount, "locktime" to locktime)))
                var body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (jsonparams.toString())
                )
                // danaserver is a base URL with no trailing slash; mac becomes a path segment.
                val server = danaserver+"/ekey/v3/devices/"+mac+"/activities"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(server)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + token)
                    .build()
                // enqueue returns at once; both callbacks run later on an OkHttp thread.
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (BuildConfig.DEBUG)
                            Log.d("sendlogCallback", "onFailure:" + call.toString())
                        if (BuildConfig.DEBUG)
                            Log.d("sendlogCallback", "sending log failed. retrying...")
                        // On any I/O failure, sendlog is called again with the original arguments,
                        // which repeats the preference reads, the decryption and the battery
                        // lookup. There is no count or delay between tries.
                        sendlog(mac, eventid, batterylevel, errorcount, latchcount, unlatchcount, locktime)
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Only 204 No Content counts as success; any other code is just logged in
                        // debug builds and not retried.
                        if (response.code()==204) {
                            if (BuildConfig.DEBUG)
                                Log.d("senlog response", "ok: " + response.code().toString())
                        } else
                            if (BuildConfig.DEBUG)
                                Log.d("senlog response", "error: "+response.code().toString())
                    }
                })

            }
        }
    }

    /**
     * Unlike sendlog, the decrypted token goes in the JSON body rather than in an Authorization
     * header.
     */
    fun sendpushevent(lock: String, lockname: String, event: String) {
        val prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs!!.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.length > 0) {
            val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
            if (usertoken.length > 0) {
                // decrypt token
                val keyshashed = resources.getString(R.string.dana_blue).reversed()!!
                var enc_secret_key = keyshashed.removeRange(0, 5)
                var enc_secret_iv = enc_secret_key.removeRange(0, 5)
                var enc_secret_hmac_key = enc_secret_key.removeRange(5, enc_secret_key.length)
                val secret_keys = AesCbcWithIntegrity.keys("LnzPr" + enc_secret_hmac_key.reversed() + enc_secret_iv)
                var token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                    secret_keys
                )
                //send push event

                val usernamedotreplaced = username.replace(".", "%2E").toUpperCase()
                // The username is sent with every "." replaced by "%2E" and then upper-cased, for
                // example "a.b" becomes "A%2EB".
                val jsonparams = mapOf("username" to usernamedotreplaced, "token" to token, "lock" to lock, "lockname" to lockname, "event" to event)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (JSONObject(jsonparams)).toString()
                )
                // firebaseserver must end with a slash, because the endpoint name is appended
                // directly.
                val server = firebaseserver+"sendpushevent"
                val request = Request.Builder()
                    .url(server)
                    .post(body)
                    .build()
                // Failures and responses are only logged in debug builds; a push event that fails
                // is not sent again.
                OkHttpClient().newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (BuildConfig.DEBUG)
                            Log.d("sendpusheventCallback", "onFailure:" + call.toString())

                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        if (BuildConfig.DEBUG)
                            Log.d("sendpusheventCallback", "response: "+response.code().toString())
                    }
                })
            }
        }
    }

    /**
     * Fetches the alias dictionary for the saved user and then removes stored MACs that are no
     * longer in it.
     */
    @Throws(UnsupportedEncodingException::class, GeneralSecurityException::class)
    fun getaliasdict() {
        var prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = prefs!!.getString("com.gallanor.danalockde.userusername", "")!!
        if (username.length > 0) {
            val usertoken = prefs.getString("com.gallanor.danalockde.usertoken", "")!!
            // retrieve alias dict
            if (usertoken.length > 0) {
                // decrypt token
                val keyshashed = resources.getString(R.string.dana_blue).reversed()!!
                var enc_secret_key = keyshashed.removeRange(0, 5)
                var enc_secret_iv = enc_secret_key.removeRange(0, 5)
                var enc_secret_hmac_key = enc_secret_key.removeRange(5, enc_secret_key.length)
                val secret_keys = AesCbcWithIntegrity.keys("LnzPr" + enc_secret_hmac_key.reversed() + enc_secret_iv)
                var token = AesCbcWithIntegrity.decryptString(
                    AesCbcWithIntegrity.CipherTextIvMac(usertoken),
                    secret_keys
                )
                // Uses the same username encoding as sendpushevent: dots become "%2E", then upper
                // case.
                val usernamedotreplaced = username.replace(".", "%2E").toUpperCase()
                val jsonparams = mapOf("username" to usernamedotreplaced, "token" to token)
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    (JSONObject(jsonparams)).toString()
                )
                val server = firebaseserver+"getaliasdict"
                val request = Request.Builder()
                    .url(server)
                    .post(body)
                    .build()
                OkHttpClient().newCall(request).enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (BuildConfig.DEBUG)
                            Log.d("getaliasdictCallback", "onFailure:" + call.toString())

                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Any status other than 200 is ignored, so the stored aliasdict and
                        // allmacs stay as they were.
                        if (response.code()==200) {
                            var responsetxt = response.body()!!.string()
                            // An exact "{}" body means the account has no aliases. In that case
                            // nothing is stored, and the setup dialog is offered.
                            if (responsetxt=="{}") {
                                //suggest configure bluetooth devices
                                if (prefs!!.getBoolean("tutorialvalue", false) == false) {
                                    val activity = SoularCustomClass2.mContext as FragmentActivity
                                    val fm: FragmentManager = activity.supportFragmentManager
                                    val helpnewdan: AlertDialogConfigureNewPelratro =
                                        AlertDialogConfigureNewPelratro()
                                    helpnewdan.show(fm, "Sample Fragment")
                                }
                            } else {
                                // The raw response is saved first; the parsed map is saved again
                                // under the same key at the end.
                                prefs!!.edit().putString("com.gallanor.danalockde.aliasdict", responsetxt).apply()
                                // remove macs from allmacs that are not in the alias dict
                                var allalias : HashMap<String, String?> = HashMap<String, String?>()
                                val type = object : TypeToken<HashMap<String, String?>>() {}.getType()
                                val gson = Gson()
                                allalias = gson.fromJson(responsetxt, type)

                                var allalias2 : HashMap<String, String?> = HashMap<String, String?>()
                                // An entry is kept in allalias2 if its name does not start with
                                // "gw" in any case, and its key is either 17 characters long (as
                                // in "AA:BB:CC:DD:EE:FF") or does not end in "09".
                                for ((index, name) in allalias!!) {
                                    if (name.toString().toLowerCase().startsWith("gw")==false) {
                                        if (index.length==17)
                                            allalias2.put(index,name)
                                        else {
                                            if (!index.endsWith("09")) // ignore gateways
                                                allalias2.put(index,name)
                                        }
                                    }
                                }
                                // allalias2 has actual bl devices
                                var allmacs : HashMap<String, String?> = HashMap<String, String?>()
                                // type is never null, so this always parses the stored allmacs,
                                // with "{}" as the value when none is stored.
                                type?.let {
                                    allmacs = gson.fromJson(
                                        prefs!!.getString(
                                            "com.gallanor.danalockde.allmacs", "{}"
                                        ),
                                        it
                                    )
                                }
                                var deleted:Boolean = false
                                var allmacs2 : HashMap<String, String?> = HashMap<String, String?>()
                                // When allmacs is empty, deleted stays false and nothing is
                                // rewritten. Otherwise the same preference is parsed again before
                                // filtering.
                                if (allmacs!!.size>0) {
                                    allmacs = gson.fromJson(
                                        prefs!!.getString(
                                            "com.gallanor.danalockde.allmacs","{}"
                                        ),
                                        type
                                    )
                                    // A MAC is kept only if it is a key in allalias2. For example,
                                    // stored {m1, m2} with aliases {m1} keeps m1 and sets deleted.
                                    for ((macindex, name) in allmacs!!) {
                                        if (allalias2.containsKey(macindex)){
                                            allmacs2.put(macindex,name)

                                        }
                                        else
                                            deleted = true
                                    }
                                }
                                // allmacs is rewritten only when at least one entry was dropped.
                                if (deleted) {
                                    prefs!!.edit().putString("com.gallanor.danalockde.allmacs", gson.toJson(allmacs2)).apply()
                                }
                                // Saves the parsed, unfiltered allalias rather than allalias2, so
                                // gateway entries stay in aliasdict.
                                prefs!!.edit()
                                    .putString("com.gallanor.danalockde.aliasdict", gson.toJson(allalias)).apply()
                                if (BuildConfig.DEBUG)
                                    Log.d("getaliasdictCallback", responsetxt)
                            }
                        }
                    }
                })
            }
        }
    }

}
