/*
 * Shows the signed-in user's advertisments in a list and lets each one be answered with ok or
 * cancel. onCreate loads the list through getnotifications and registers two local broadcast
 * receivers; each receiver takes an advertisment id from the "value" extra and passes it to
 * returnok or returncancel, which post the answer and then reload the list. Every request first
 * decrypts the stored access token with a key rebuilt from a string resource. A 401 reply asks
 * SDUhelperclass for a new token and, on success, repeats the same call. mAdvertisments_array is
 * the shared list: getnotifications clears it, the two parsers fill it and createtable hands it to
 * the adapter.
 */
package com.gallanor.danalockde.notifications

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisment
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisments

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class notifications : AppCompatActivity() {

    /**
     * Set by showloading before a request and dismissed by hideloading when it ends; null until
     * the first request starts.
     */
    private var progressDialog: Dialog? = null

    /**
     * Rows shown by the RecyclerView. It is filled on the UI thread by the response parsers and
     * passed by reference to notificationsAdapter in createtable.
     */
    var mAdvertisments_array = ArrayList<adv_advertisment>()

    /**
     * Receives the local broadcast NOTIFICATION_RESPONSE_OK registered in onCreate and forwards
     * the advertisment id from the "value" extra to returnok.
     */
    val NOTIFICATION_RESPONSE_OK: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val advertisment_id = intent?.getStringExtra("value")
            when (intent?.action) {
                "NOTIFICATION_RESPONSE_OK" -> {
                    // If the extra is absent, toString() on the null value yields the text "null",
                    // and that text is then used as the id.
                    returnok(advertisment_id.toString())
                }
            }
        }

    }
    /**
     * Counterpart of NOTIFICATION_RESPONSE_OK for the NOTIFICATION_RESPONSE_CANCEL action; it
     * forwards the id to returncancel.
     */
    val NOTIFICATION_RESPONSE_CANCEL: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val advertisment_id = intent?.getStringExtra("value")
            when (intent?.action) {
                "NOTIFICATION_RESPONSE_CANCEL" -> {
                    returncancel(advertisment_id.toString())
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        if ("gerdalock" != "gerdalock") {
            val typeace = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val notifications_header = findViewById<TextView>(R.id.notifications_header)
            notifications_header.typeface = typeace
        }

        // The request is asynchronous, so the list is filled after onCreate has returned.
        getnotifications()

        findViewById<ImageButton>(R.id.btn_back_notifications).setOnClickListener {
            finish()
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach these receivers. They stay registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(NOTIFICATION_RESPONSE_OK,
            IntentFilter("NOTIFICATION_RESPONSE_OK"))
        LocalBroadcastManager.getInstance(this).registerReceiver(NOTIFICATION_RESPONSE_CANCEL,
            IntentFilter("NOTIFICATION_RESPONSE_CANCEL"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters both receivers so that no answer is posted after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(NOTIFICATION_RESPONSE_OK)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(NOTIFICATION_RESPONSE_CANCEL)
    }

    /**
     * Posts an ok answer for one advertisment and then reloads the list. The parameter is the
     * advertisment id, not the access token. Nothing happens unless both a username and a stored
     * token are saved in "myprefs".
     */
    fun returnok(token: String) {
        val sp = getSharedPreferences("myprefs", 0)
        var username = sp.getString("com.gallanor.danalockde.userusername", "")
        // getString is given a default of "", so an absent key yields an empty string and the
        // request is skipped.
        if (username!!.isNotEmpty()) {
            var accesstoken = sp.getString("com.gallanor.danalockde.usertoken", "")
            if (accesstoken!!.isNotEmpty()) {
                // derive the key that decrypts the stored access token
                val danablue = resources.getString(R.string.dana_blue)
                // Key rebuild: reverse the resource string, drop five characters to get
                // danablueback2, drop five more to get danablueback3, and keep the first five of
                // danablueback2 as danablueback4. The resource must be at least ten characters
                // long, or removeRange throws.
                val danablueback = danablue.reversed().toString()
                var danablueback2 = danablueback.removeRange(0,5).toString()
                var danablueback3 = danablueback2.removeRange(0,5).toString()
                val danablueback4 = danablueback2.removeRange(5, danablueback2.length).toString()
                // Traced in terms of the original resource string s of length n: the key is
                // "LnzPr", then s[n-10 until n-5] in its original order, then the first n-10
                // characters of s reversed. The last five characters of s are never used.
                val mSecurityKeyHex = "LnzPr" + danablueback4.reversed() + danablueback3
                // keys() parses this text into the AES key and the integrity key. Text it cannot
                // parse throws an exception, and nothing here catches it.
                val securityKey = AesCbcWithIntegrity.keys(mSecurityKeyHex)
                val cipherString = AesCbcWithIntegrity.CipherTextIvMac(accesstoken)
                // decryptString checks the MAC before decrypting. A stored token that was tampered
                // with, or a wrong key, makes it throw rather than return a value.
                accesstoken = AesCbcWithIntegrity.decryptString(cipherString, securityKey)

                val advertisment_id = token
                // The id is appended to the path as it stands, without URL encoding.
                val url = "$danaserver/ekey/v3/advertisments/" + advertisment_id

                // Serialises to {"response":{"ok":"ok"}}.
                val jsonobject = JSONObject(mapOf("response" to mapOf("ok" to "ok")))

                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, jsonobject.toString())

                // A new client is built for each call, so no connection pool is shared between
                // requests.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + accesstoken)
                    .build()

                // Shown before the request is enqueued; both onResponse and onFailure dismiss it.
                showloading()

                client.newCall(request).enqueue(object : Callback {


                    // OkHttp calls this on a background thread, so any work on views or dialogs is
                    // sent through runOnUiThread.
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread {
                            hideloading()
                        }
                        // code() is still readable after close(), because only the body is
                        // released.
                        response?.close()
                        if (response?.code() == 401) {
                            // Refreshes the token and, on success, calls returnok again with the
                            // same id, so it decrypts the new stored token and posts once more.
                            SDUhelperclass.getnewuseraccesstoken("returnok") {
                                    isSuccess, errmsg ->
                                runOnUiThread {
                                    if (isSuccess) {
                                        returnok(advertisment_id)
                                    } else {
                                        Toast.makeText(this@notifications,errmsg,Toast.LENGTH_LONG).show()
                                    }
                                }
                            }

                        } else {
                            // Any status other than 401, error codes included, reloads the list
                            // from the server.
                            runOnUiThread {
                                getnotifications()
                            }
                        }
                    }

                    // A network failure only removes the dialog; the user sees no message and the
                    // list is left unchanged.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                        }
                    }
                })
            }
        }
    }

    /**
     * Same flow as returnok, step for step; only the posted body and the tag passed to the token
     * refresh differ.
     */
    fun returncancel(token: String) {
        val sp = getSharedPreferences("myprefs", 0)
        var username = sp.getString("com.gallanor.danalockde.userusername", "")
        if (username!!.isNotEmpty()) {
            var accesstoken = sp.getString("com.gallanor.danalockde.usertoken", "")
            if (accesstoken!!.isNotEmpty()) {
                // derive the key that decrypts the stored access token
                val danablue = resources.getString(R.string.dana_blue)
                val danablueback = danablue.reversed().toString()
                var danablueback2 = danablueback.removeRange(0,5).toString()
                var danablueback3 = danablueback2.removeRange(0,5).toString()
                val danablueback4 = danablueback2.removeRange(5, danablueback2.length).toString()
                val mSecurityKeyHex = "LnzPr" + danablueback4.reversed() + danablueback3
                val securityKey = AesCbcWithIntegrity.keys(mSecurityKeyHex)
                val cipherString = AesCbcWithIntegrity.CipherTextIvMac(accesstoken)
                accesstoken = AesCbcWithIntegrity.decryptString(cipherString, securityKey)

                val advertisment_id = token
                val url = "$danaserver/ekey/v3/advertisments/" + advertisment_id

                // Serialises to {"response":{"cancel":"cancel"}}.
                val jsonobject = JSONObject(mapOf("response" to mapOf("cancel" to "cancel")))

                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, jsonobject.toString())

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + accesstoken)
                    .build()

                showloading()

                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread {
                            hideloading()
                        }
                        response?.close()
                        if (response?.code() == 401) {
                            // The tag names the caller that is retried after the refresh; here it
                            // is returncancel with the same id.
                            SDUhelperclass.getnewuseraccesstoken("returncancel") {
                                    isSuccess, errmsg ->
                                runOnUiThread {
                                    if (isSuccess) {
                                        returncancel(advertisment_id)
                                    } else {
                                        Toast.makeText(this@notifications,errmsg,Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                getnotifications()
                            }
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                        }
                    }
                })
            }
        }
    }

    /**
     * Reloads the list from the user record at the v2 users endpoint. If the returned JSON object
     * has an "advertisments" key, the record is mapped with Gson and the table is drawn; otherwise
     * getnotifications2 is tried.
     */
    fun getnotifications() {
        // Cleared before the request, so a reload after returnok or returncancel does not add rows
        // twice. When the user is signed out, createtable is not called, and the RecyclerView is
        // not redrawn.
        mAdvertisments_array.clear()
        val sp = getSharedPreferences("myprefs", 0)
        var username = sp.getString("com.gallanor.danalockde.userusername", "")
        if (username!!.isNotEmpty()) {
            var accesstoken = sp.getString("com.gallanor.danalockde.usertoken", "")
            if (accesstoken!!.isNotEmpty()) {
                // derive the key that decrypts the stored access token
                val danablue = resources.getString(R.string.dana_blue)
                val danablueback = danablue.reversed().toString()
                var danablueback2 = danablueback.removeRange(0,5).toString()
                var danablueback3 = danablueback2.removeRange(0,5).toString()
                val danablueback4 = danablueback2.removeRange(5, danablueback2.length).toString()
                val mSecurityKeyHex = "LnzPr" + danablueback4.reversed() + danablueback3
                val securityKey = AesCbcWithIntegrity.keys(mSecurityKeyHex)
                val cipherString = AesCbcWithIntegrity.CipherTextIvMac(accesstoken)
                accesstoken = AesCbcWithIntegrity.decryptString(cipherString, securityKey)

                // The stored username goes into the path without encoding.
                val url = "$danaserver/ekey/v2/users/" + username

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + accesstoken)
                    .build()

                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        hideloading()
                    }
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread {
                            hideloading()
                        }
                        // On 401 the response is closed, the token is refreshed and the whole load
                        // restarts, which clears the list again.
                        if (response?.code() == 401) {
                            response?.close()
                            SDUhelperclass.getnewuseraccesstoken("getnotifications") {
                                    isSuccess, errmsg ->
                                runOnUiThread {
                                    if (isSuccess) {
                                        getnotifications()
                                    } else {
                                        Toast.makeText(this@notifications,errmsg,Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else if (response?.code() == 200) {
                            // The body is read here on the background thread, because string()
                            // does I/O and consumes the body; after that it cannot be read again.
                            val responseBody = response?.body()
                            val doesdanareturnadvertisements = responseBody?.string()
                            runOnUiThread {
                                // verify becomes true only when the "advertisments" key is found.
                                // If parsing throws first, it stays false, so malformed replies
                                // also lead to the fallback.
                                var verify = false
                                try {
                                    val gson = GsonBuilder().create()
                                    val advertisments_json = JSONObject(doesdanareturnadvertisements)
                                    // Only the "advertisments" key starts the mapping, so
                                    // createtable runs at most once per response.
                                    for (key in advertisments_json.keys()) {
                                        if (key == "advertisments") {
                                            verify = true
                                            // Gson maps the whole response text into
                                            // adv_advertisments, not just the value stored under
                                            // the key.
                                            val advertisments = gson.fromJson(doesdanareturnadvertisements, adv_advertisments::class.java)
                                            if (advertisments != null) {
                                                // x runs alongside the loop as an index. With three
                                                // items it takes the values 0, 1 and 2, and each
                                                // item is added in the server's order.
                                                var x = -1
                                                val advertisments = advertisments.advertisments
                                                for (i in advertisments) {
                                                    x += 1
                                                    mAdvertisments_array.add(advertisments.get(x))
                                                }
                                            }
                                            createtable()
                                        }
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                                // A missing key or a parse error loads the list from the v3
                                // advertisements endpoint instead.
                                if (!verify) {
                                    getnotifications2()
                                }
                            }
                        } else {
                            runOnUiThread {
                                // Shows the response's text form, which includes its status code,
                                // for any code other than 401 or 200.
                                Toast.makeText(this@notifications,"Error ${response}",Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
            }
        }
    }

    // Fallback when the user response carries no "advertisments" key
    fun getnotifications2() {
        // Does not clear mAdvertisments_array; it relies on getnotifications having cleared it. It
        // also shows no loading dialog.
        val sp = getSharedPreferences("myprefs", 0)
        var username = sp.getString("com.gallanor.danalockde.userusername", "")
        if (username!!.isNotEmpty()) {
            var accesstoken = sp.getString("com.gallanor.danalockde.usertoken", "")
            if (accesstoken!!.isNotEmpty()) {
                // derive the key that decrypts the stored access token
                val danablue = resources.getString(R.string.dana_blue)
                val danablueback = danablue.reversed().toString()
                var danablueback2 = danablueback.removeRange(0,5).toString()
                var danablueback3 = danablueback2.removeRange(0,5).toString()
                val danablueback4 = danablueback2.removeRange(5, danablueback2.length).toString()
                val mSecurityKeyHex = "LnzPr" + danablueback4.reversed() + danablueback3
                val securityKey = AesCbcWithIntegrity.keys(mSecurityKeyHex)
                val cipherString = AesCbcWithIntegrity.CipherTextIvMac(accesstoken)
                accesstoken = AesCbcWithIntegrity.decryptString(cipherString, securityKey)

                // This endpoint's reply is read as a top-level JSON array of advertisment objects.
                val url = "$danaserver/ekey/v3/advertisements"

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + accesstoken)
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                    }
                    override fun onResponse(call: Call?, response: Response?) {
                        if (response?.code() == 401) {
                            response?.close()
                            // After a successful refresh, only this fallback request is repeated,
                            // not getnotifications.
                            SDUhelperclass.getnewuseraccesstoken("getnotifications2") {
                                    isSuccess, errmsg ->
                                runOnUiThread {
                                    if (isSuccess) {
                                        getnotifications2()
                                    } else {
                                        Toast.makeText(this@notifications,errmsg,Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else if (response?.code() == 200) {
                            val responseBody = response?.body()
                            val doesdanareturnadvertisements = responseBody?.string()
                            val gson = GsonBuilder().create()

                            runOnUiThread {
                                try {
                                    // Each array element is mapped on its own. If one element
                                    // fails, the loop stops there, but the items already added
                                    // stay in the list.
                                    val advertisments = JSONArray(doesdanareturnadvertisements)
                                    // When the array is empty, the range 0..-1 is empty, and the
                                    // table is drawn with no rows.
                                    for (i in 0..advertisments.length() - 1) {
                                        val currentadvertisment = advertisments.getJSONObject(i)
                                        val advertisments = gson.fromJson(currentadvertisment.toString(), adv_advertisment::class.java)
                                        if (advertisments != null) {
                                            mAdvertisments_array.add(advertisments)
                                        }
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                                // Runs even after a parse exception, so whatever was collected up
                                // to that point is shown.
                                createtable()
                            }
                        } else {
                            runOnUiThread {

                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Builds a new adapter over the shared list and a vertical LinearLayoutManager on every call,
     * so each reload redraws all rows.
     */
    fun createtable() {
        findViewById<RecyclerView>(R.id.notifications_recyclerView).adapter = notificationsAdapter(
            mAdvertisments_array
        )
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.notifications_recyclerView).layoutManager = layoutManager
    }

    fun showloading() {
        // Each call creates a new dialog and overwrites the reference, so hideloading can only
        // dismiss the most recent one.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        // Cannot be cancelled by the user, so it stays on screen until a request callback calls
        // hideloading.
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        progressDialog!!.show()
    }

    fun hideloading() {
        // The safe call covers the case where hideloading runs before any dialog has been created.
        progressDialog?.dismiss()
    }
}
