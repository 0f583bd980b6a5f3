/*
 * Shows and changes the Airbnb link for the lock selected in MainActivity by sending requests to
 * danaserver over OkHttp. Each server call reads the saved username and decrypts the saved
 * password with AesCbcWithIntegrity. It then posts an empty JSON body with every parameter in the
 * query string, and on a 401 it refreshes the access token through SDUhelperclass and runs itself
 * again. On start, authenticateairbnb checks the link; an "OK" answer chains getlistings, then
 * isassociated, then createtable, which fills the RecyclerView. Link and unlink requests arrive as
 * local broadcasts carrying a listing id, and every change ends in authenticateairbnb so the whole
 * chain reloads.
 */
package com.gallanor.danalockde.locksettings

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ab_appartment
import com.gallanor.danalockde.serverresponsehelperclasses.ab_isassociated

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_locksettingsairbnb.*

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

/**
 * Keeps the link state between asynchronous callbacks; the instance fields below are written only
 * inside runOnUiThread blocks, while misassociated is written on the OkHttp thread.
 */
class LocksettingsAirbnb : AppCompatActivity() {

    /**
     * Set only from an authenticateairbnb answer; it decides whether the main button clears the
     * link or opens linkurl.
     */
    var isAuthenticated = false
    private var progressDialog: Dialog? = null
    /**
     * Listings from the last getlistings answer; the list is replaced as a whole on the UI thread
     * and handed to a new adapter in createtable.
     */
    var mappartment_array = ArrayList<ab_appartment>()
    /**
     * Stays empty until authenticateairbnb gets an answer containing "http"; while it is empty and
     * isAuthenticated is false, the main button does nothing.
     */
    var linkurl = ""
    var listing_id_for_lock = ""

    companion object {
        /**
         * Holds the parsed isassociated answer; because it sits in the companion object, it is
         * shared by every instance of this activity and keeps its value after the activity is
         * destroyed.
         */
        var misassociated: ab_isassociated? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locksettingsairbnb)

        val color_building = "gerdalock"
        if (color_building != "gerdalock") {
            val typeface = Typeface.createFromAsset(
                applicationContext.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            locksettings_airbnb_header.setTypeface(typeface)
        }

        // Closes only this screen; the receivers and the dialog are released in onDestroy.
        btn_back_locksettings_airbnb.setOnClickListener { view ->
            finish()
        }

        // The action depends on isAuthenticated: when linked it clears the link through
        // deauthenticateairbnb, otherwise it opens linkurl in a browser, and onStart checks the
        // link again when the user returns.
        btn_AB_mainbutton.setOnClickListener { view ->
            if (isAuthenticated){
                deauthenticateairbnb()
            }else{
                if (linkurl != "") {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(linkurl))
                    startActivity(browserIntent)
                }
            }
        }

        // Registered here and unregistered in onDestroy, so both receivers listen for the
        // activity's whole life, including while it is stopped; the action strings must match the
        // ones checked inside each receiver.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(LOCKSETTINGSAIRBNB_RESPONSE_LINK, IntentFilter("LOCKSETTINGSAIRBNB_RESPONSE_LINK"))

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(LOCKSETTINGSAIRBNB_RESPONSE_UNLINK, IntentFilter("LOCKSETTINGSAIRBNB_RESPONSE_UNLINK"))
    }

    override fun onStart() {
        super.onStart()

        // Runs every time the screen becomes visible, so coming back from the browser reloads the
        // status, the listings and the table.
        authenticateairbnb()
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKSETTINGSAIRBNB_RESPONSE_LINK)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKSETTINGSAIRBNB_RESPONSE_UNLINK)
        // Dismisses a dialog still open from a request in flight, so it is not left attached to a
        // finished activity.
        hideloading()
    }

    /**
     * The listing id comes in the "value" extra; a missing extra becomes the text "null" through
     * toString and is still sent as listing_id.
     */
    val LOCKSETTINGSAIRBNB_RESPONSE_LINK: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            val message = intent?.getStringExtra("value")

            if (intent?.action == "LOCKSETTINGSAIRBNB_RESPONSE_LINK") {
                airbnbassociate(message.toString())
            }
        }
    }

    /**
     * Same shape as the link receiver, but it forwards the listing id to airbnbdisassociate.
     */
    val LOCKSETTINGSAIRBNB_RESPONSE_UNLINK: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {

            val message = intent?.getStringExtra("value")

            if (intent?.action == "LOCKSETTINGSAIRBNB_RESPONSE_UNLINK") {
                airbnbdisassociate(message.toString())
            }
        }
    }

    /**
     * Links listing id to the selected lock through airbnb.associate. If the saved username or
     * password is empty, it returns without a dialog or a request. On a 200 answer it reads
     * result.error_no: 114 shows a toast naming the lock, and any other number reloads everything
     * through authenticateairbnb.
     */
    fun airbnbassociate(id: String){
        // The lock id is the entry of MainActivity.rVkeys at MainActivity.rVkeys_selected; both
        // belong to MainActivity, and the index must be valid when this runs or the lookup throws.
        val lock_id = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "")
            if (userpassword.length > 0) {
                var decrypted = ""

                // rebuild the key for the stored password from the resource string
                val temppwd = resources.getString(R.string.dana_blue)

                // All slicing below works on the reversed text, which needs at least ten
                // characters, or removeRange throws.
                val keyname = temppwd.reversed()

                // Worked example with a reversed text "abcdefghijklmno": dropping five gives
                // "fghijklmno", secondkeypart is "klmno", temprangeend is "fghij", and
                // firstkeypart is the literal prefix followed by "jihgf".
                val temprangestart = keyname.removeRange(0, 5)
                val secondkeypart = temprangestart.removeRange(0, 5).toString()
                val temprangeend = temprangestart.removeRange(5, temprangestart.length)
                val firstkeypart = "LnzPr" + temprangeend.reversed()

                // keys parses the joined string into the cipher and integrity keys, so the prefix,
                // both parts and their order must stay exactly as they are, or no saved password
                // will decrypt.
                val keys = AesCbcWithIntegrity.keys(firstkeypart + secondkeypart)

                // The saved value is split into IV, MAC and ciphertext; if it fails the integrity
                // check, the library throws here, before the dialog is shown or any request is
                // sent.
                decrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                // The body is an empty JSON object; the server reads every parameter from the
                // query string.
                val jsonObj = JSONObject()
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObj.toString()
                )
                // Only the password goes through Uri.encode; the username, lock id and listing id
                // are placed in the URL as they are.
                val request = Request.Builder()
                    .url("$danaserver/?cmd=airbnb.associate&idu=$username&idp=${Uri.encode(decrypted)}&lock=$lock_id&listing_id=$id")
                    .post(body)
                    .build()

                // A new client is built for each call, with a 60-second read timeout for the
                // server's answer.
                val client =
                    OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

                // showloading replaces any open dialog, so when several calls overlap, the first
                // one to finish hides the single shared dialog.
                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        // Network failure: the dialog closes on the UI thread and the exception
                        // text is shown.
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@LocksettingsAirbnb,"Error "+e, Toast.LENGTH_SHORT).show()
                            }
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            // A 401 means the access token is out of date. The response is closed
                            // and a new token is requested under this method's name; on success
                            // the whole method runs again with the same listing id, including a
                            // fresh decrypt and a new dialog, and on failure the helper's error
                            // text is shown.
                            if (response != null && response.code()==401){
                                response.close()
                                SDUhelperclass.getnewuseraccesstoken("airbnbassociate") {success, error ->
                                    runOnUiThread {
                                        if (success){
                                            airbnbassociate(id)
                                        }else{
                                            Toast.makeText(this@LocksettingsAirbnb, error, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                            else if(response != null && response.code()==200) {
                                val body = response.body()

                                // string() reads the whole body and closes it, so it can be read
                                // only once.
                                val responseBody = body?.string()

                                try {
                                    // Only the "result" key is read; a result without error_no
                                    // leaves the screen as it is, apart from the hidden dialog.
                                    val json = JSONObject(responseBody)
                                    val keys = json.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()

                                        when (key) {
                                            "result" -> {
                                                val value = json.get(key)

                                                // The result is turned back into text and parsed
                                                // again, so it must be a JSON object, or the
                                                // JSONException catch below takes over.
                                                val json_value = JSONObject(value.toString())
                                                val keys_value = json_value.keys()
                                                while (keys_value.hasNext()) {
                                                    val key_value = keys_value.next()
                                                    when (key_value) {
                                                        "error_no" -> {
                                                            val value = json_value.get(key_value)

                                                            runOnUiThread {
                                                                // 114: the listing is already linked to a lock
                                                                if (value == 114){
                                                                    var keyname = ""
                                                                    // Looks up the selected lock's alias in
                                                                    // MainActivity.mKeys by device id, ignoring case.
                                                                    // The loop does not stop at a match, so with
                                                                    // duplicates the last one wins. With no match the
                                                                    // name is empty and the toast begins with a space.
                                                                    val lockid  = MainActivity.rVkeys[MainActivity.rVkeys_selected]
                                                                    var foundkey: DLKey?= null
                                                                    for (k in MainActivity.mKeys) {
                                                                        if (k.deviceId.toUpperCase() == lockid.toUpperCase()) {
                                                                            foundkey = k
                                                                        }
                                                                    }
                                                                    if (foundkey != null){
                                                                        keyname = foundkey.alias
                                                                    }else{
                                                                        keyname = ""
                                                                    }

                                                                    Toast.makeText(this@LocksettingsAirbnb,keyname+ " " +getString(R.string.airbnbislinkedalready), Toast.LENGTH_SHORT).show()
                                                                }else{
                                                                    // Every other error_no reloads the link state, which
                                                                    // in turn refreshes the listings and the table.
                                                                    authenticateairbnb()
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (e: IOException) {
                                    // A body that is not the expected JSON ends here with only a
                                    // stack trace; the dialog is already hidden and the user gets
                                    // no message.
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                            }
                            else{
                                // Any other status closes the response and shows its summary text
                                // in a toast.
                                response?.close()
                                runOnUiThread {
                                    Toast.makeText(this@LocksettingsAirbnb,"Error "+response, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Removes the link between listing id and the selected lock through airbnb.disassociate. It
     * uses the same credential steps, request shape and 401 retry as airbnbassociate, but any 200
     * answer reloads through authenticateairbnb without looking at the body.
     */
    fun airbnbdisassociate(id: String){
        val lock_id = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "")
            if (userpassword.length > 0) {
                var decrypted = ""

                // rebuild the key for the stored password from the resource string
                val temppwd = resources.getString(R.string.dana_blue)

                val keyname = temppwd.reversed()

                val temprangestart = keyname.removeRange(0, 5)
                val secondkeypart = temprangestart.removeRange(0, 5).toString()
                val temprangeend = temprangestart.removeRange(5, temprangestart.length)
                val firstkeypart = "LnzPr" + temprangeend.reversed()

                val keys = AesCbcWithIntegrity.keys(firstkeypart + secondkeypart)

                // Same key steps as in airbnbassociate; all six request methods repeat them, so a
                // change must be made in every copy.
                decrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                val jsonObj = JSONObject()
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObj.toString()
                )
                val request = Request.Builder()
                    .url("$danaserver/?cmd=airbnb.disassociate&idu=$username&idp=${Uri.encode(decrypted)}&lock=$lock_id&listing_id=$id")
                    .post(body)
                    .build()

                val client =
                    OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@LocksettingsAirbnb,"Error "+e, Toast.LENGTH_SHORT).show()
                            }
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            if (response != null && response.code()==401){
                                response.close()
                                // A successful token refresh repeats the unlink with the same
                                // listing id.
                                SDUhelperclass.getnewuseraccesstoken("airbnbdisassociate") {success, error ->
                                    runOnUiThread {
                                        if (success){
                                            airbnbdisassociate(id)
                                        }else{
                                            Toast.makeText(this@LocksettingsAirbnb, error, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                            else if(response != null && response.code()==200) {
                                val body = response.body()

                                // The body is read only so that it is consumed and closed; its
                                // content is not used.
                                val responseBody = body?.string()

                                runOnUiThread {
                                    authenticateairbnb()
                                }
                            }
                            else{
                                response?.close()
                                runOnUiThread {
                                    Toast.makeText(this@LocksettingsAirbnb,"Error "+response, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Asks airbnb.authenticate whether the account is linked for the selected lock; the "response"
     * value sets isAuthenticated, linkurl and the button text. It is the first step of the reload
     * chain and is called from onStart and after every change.
     */
    fun authenticateairbnb(){
        val lock_id = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "")
            if (userpassword.length > 0) {
                var decrypted = ""

                // rebuild the key for the stored password from the resource string
                val temppwd = resources.getString(R.string.dana_blue)

                val keyname = temppwd.reversed()

                val temprangestart = keyname.removeRange(0, 5)
                val secondkeypart = temprangestart.removeRange(0, 5).toString()
                val temprangeend = temprangestart.removeRange(5, temprangestart.length)
                val firstkeypart = "LnzPr" + temprangeend.reversed()

                val keys = AesCbcWithIntegrity.keys(firstkeypart + secondkeypart)

                decrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                val jsonObj = JSONObject()
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObj.toString()
                )
                val request = Request.Builder()
                    .url("$danaserver/?cmd=airbnb.authenticate&idu=$username&idp=${Uri.encode(decrypted)}&lock=$lock_id")
                    .post(body)
                    .build()

                val client =
                    OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@LocksettingsAirbnb,"Error "+e, Toast.LENGTH_SHORT).show()
                            }
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            if (response != null && response.code()==401){
                                response.close()
                                // After a token refresh the check runs again from the start.
                                SDUhelperclass.getnewuseraccesstoken("authenticateairbnb") {success, error ->
                                    runOnUiThread {
                                        if (success){
                                            authenticateairbnb()
                                        }else{
                                            Toast.makeText(this@LocksettingsAirbnb, error, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                            else if(response != null && response.code()==200) {
                                val body = response.body()

                                val responseBody = body?.string()
                                try {
                                    // Only the top-level "response" key matters; other keys are
                                    // skipped.
                                    val json = JSONObject(responseBody)
                                    val keys = json.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()

                                        when (key) {
                                            "response" -> {
                                                val value = json.get(key)
                                                // "OK" when linked, otherwise the URL to link the account
                                                runOnUiThread {
                                                    // "OK" in any letter case means linked: the button
                                                    // offers to disconnect, and the listings load next.
                                                    if (value.toString().toUpperCase() == "OK"){
                                                        isAuthenticated = true
                                                        txt_AB_mainbutton.setText(R.string.disconnectairbnb)
                                                        getlistings()
                                                    }else if (value.toString().contains("http")){
                                                        isAuthenticated = false
                                                        linkurl = value.toString()
                                                        txt_AB_mainbutton.setText(R.string.connectairbnb)
                                                    }
                                                }

                                            }
                                        }
                                    }
                                } catch (e: IOException) {
                                    // Parse errors are only logged; the button keeps its previous
                                    // text and state.
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                            }
                            else{
                                response?.close()
                                runOnUiThread {
                                    Toast.makeText(this@LocksettingsAirbnb,"Error "+response, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Clears the account link for the selected lock through airbnb.clearall, started from the main
     * button when isAuthenticated is true. On 200 with a "response" key, whatever its value, it
     * calls authenticateairbnb, so the state and the button are set from the server's new answer.
     */
    fun deauthenticateairbnb(){
        val lock_id = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "")
            if (userpassword.length > 0) {
                var decrypted = ""

                // rebuild the key for the stored password from the resource string
                val temppwd = resources.getString(R.string.dana_blue)

                val keyname = temppwd.reversed()

                val temprangestart = keyname.removeRange(0, 5)
                val secondkeypart = temprangestart.removeRange(0, 5).toString()
                val temprangeend = temprangestart.removeRange(5, temprangestart.length)
                val firstkeypart = "LnzPr" + temprangeend.reversed()

                val keys = AesCbcWithIntegrity.keys(firstkeypart + secondkeypart)

                decrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                val jsonObj = JSONObject()
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObj.toString()
                )
                val request = Request.Builder()
                    .url("$danaserver/?cmd=airbnb.clearall&idu=$username&idp=${Uri.encode(decrypted)}&lock=$lock_id")
                    .post(body)
                    .build()

                val client =
                    OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@LocksettingsAirbnb,"Error "+e, Toast.LENGTH_SHORT).show()
                            }
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            if (response != null && response.code()==401){
                                response.close()
                                // After a token refresh the clear request is sent again.
                                SDUhelperclass.getnewuseraccesstoken("deauthenticateairbnb") {success, error ->
                                    runOnUiThread {
                                        if (success){
                                            deauthenticateairbnb()
                                        }else{
                                            Toast.makeText(this@LocksettingsAirbnb, error, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                            else if(response != null && response.code()==200) {
                                val body = response.body()

                                val responseBody = body?.string()

                                try {
                                    val json = JSONObject(responseBody)
                                    val keys = json.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()

                                        when (key) {
                                            "response" -> {
                                                // The value is not examined; only the presence of
                                                // the key starts the reload.
                                                val value = json.get(key)

                                                runOnUiThread {
                                                    authenticateairbnb()
                                                }
                                            }
                                        }
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                            }
                            else{
                                response?.close()
                                runOnUiThread {
                                    Toast.makeText(this@LocksettingsAirbnb,"Error "+response, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Loads the listings through airbnb.listings. In this file it is called after an "OK" from
     * authenticateairbnb and by its own 401 retry. Each array element becomes an ab_appartment,
     * and isassociated follows on the UI thread.
     */
    fun getlistings(){
        val lock_id = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "")
            if (userpassword.length > 0) {
                var decrypted = ""

                // rebuild the key for the stored password from the resource string
                val temppwd = resources.getString(R.string.dana_blue)

                val keyname = temppwd.reversed()

                val temprangestart = keyname.removeRange(0, 5)
                val secondkeypart = temprangestart.removeRange(0, 5).toString()
                val temprangeend = temprangestart.removeRange(5, temprangestart.length)
                val firstkeypart = "LnzPr" + temprangeend.reversed()

                val keys = AesCbcWithIntegrity.keys(firstkeypart + secondkeypart)

                decrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                val jsonObj = JSONObject()
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObj.toString()
                )
                val request = Request.Builder()
                    .url("$danaserver/?cmd=airbnb.listings&idu=$username&idp=${Uri.encode(decrypted)}&lock=$lock_id")
                    .post(body)
                    .build()

                val client =
                    OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@LocksettingsAirbnb,"Error "+e, Toast.LENGTH_SHORT).show()
                            }
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            if (response != null && response.code()==401){
                                response.close()
                                // After a token refresh the listings are requested again.
                                SDUhelperclass.getnewuseraccesstoken("getlistings") {success, error ->
                                    runOnUiThread {
                                        if (success){
                                            getlistings()
                                        }else{
                                            Toast.makeText(this@LocksettingsAirbnb, error, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                            else if(response != null && response.code()==200) {
                                val body = response.body()

                                val responseBody = body?.string()

                                // Gson turns each listing's JSON text into an ab_appartment, so
                                // the field names in that class must match the server's keys.
                                val gson = GsonBuilder().create()

                                try {
                                    val json = JSONObject(responseBody)
                                    val keys = json.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()

                                        when (key) {
                                            "response" -> {
                                                val value = json.get(key)

                                                // "response" must be a JSON array; for an empty
                                                // array the range 0..-1 has no elements, so an empty
                                                // list still goes on to isassociated and produces an
                                                // empty table.
                                                val json_value = JSONArray(value.toString())
                                                val listings = ArrayList<ab_appartment>()
                                                for(i in 0..json_value.length()-1) {
                                                    val key_value = gson.fromJson(
                                                        json_value.getJSONObject(i).toString(),
                                                        ab_appartment::class.java
                                                    )
                                                    listings.add(key_value)
                                                }
                                                runOnUiThread {
                                                    // The finished list is swapped in on the UI thread,
                                                    // so createtable never sees a list that is still
                                                    // being filled.
                                                    mappartment_array = listings
                                                    isassociated()
                                                }
                                            }
                                        }
                                    }
                                } catch (e: IOException) {
                                    // A malformed array or element stops the chain here:
                                    // isassociated and createtable are not called, and the old
                                    // table stays.
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                            }
                            else{
                                response?.close()
                                runOnUiThread {
                                    Toast.makeText(this@LocksettingsAirbnb,"Error "+response, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Fetches airbnb.isassociated for the selected lock, stores the parsed answer in
     * misassociated, and then builds the table. It is the last request before createtable.
     */
    fun isassociated(){
        val lock_id = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {
            val userpassword = sharedPref.getString("com.gallanor.danalockde.userpassword", "")
            if (userpassword.length > 0) {
                var decrypted = ""

                // rebuild the key for the stored password from the resource string
                val temppwd = resources.getString(R.string.dana_blue)

                val keyname = temppwd.reversed()

                val temprangestart = keyname.removeRange(0, 5)
                val secondkeypart = temprangestart.removeRange(0, 5).toString()
                val temprangeend = temprangestart.removeRange(5, temprangestart.length)
                val firstkeypart = "LnzPr" + temprangeend.reversed()

                val keys = AesCbcWithIntegrity.keys(firstkeypart + secondkeypart)

                decrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                val jsonObj = JSONObject()
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    jsonObj.toString()
                )
                val request = Request.Builder()
                    .url("$danaserver/?cmd=airbnb.isassociated&idu=$username&idp=${Uri.encode(decrypted)}&lock=$lock_id")
                    .post(body)
                    .build()

                val client =
                    OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

                showloading()
                client.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread {
                                hideloading()
                                Toast.makeText(this@LocksettingsAirbnb,"Error "+e, Toast.LENGTH_SHORT).show()
                            }
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            if (response != null && response.code()==401){
                                response.close()
                                // After a token refresh the association check runs again and
                                // rebuilds the table.
                                SDUhelperclass.getnewuseraccesstoken("isassociated") {success, error ->
                                    runOnUiThread {
                                        if (success){
                                            isassociated()
                                        }else{
                                            Toast.makeText(this@LocksettingsAirbnb, error, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                            else if(response != null && response.code()==200) {
                                val body = response.body()

                                val responseBody = body?.string()

                                val gson = GsonBuilder().create()

                                try {
                                    val json = JSONObject(responseBody)
                                    val keys = json.keys()
                                    while (keys.hasNext()) {
                                        val key = keys.next()

                                        when (key) {
                                            "response" -> {
                                                val value = json.get(key)

                                                // "response" must be a JSON object here; Gson maps
                                                // it to ab_isassociated.
                                                val json_value = JSONObject(value.toString())
                                                // Written on the network thread before createtable
                                                // is posted, so the value is already set when the
                                                // table is built.
                                                misassociated = gson.fromJson(json_value.toString(),ab_isassociated::class.java)
                                                runOnUiThread {
                                                    createtable()
                                                }
                                            }
                                        }
                                    }
                                } catch (e: IOException) {
                                    // On a parse error misassociated keeps its earlier value,
                                    // possibly one from another lock, and the table is not
                                    // rebuilt.
                                    e.printStackTrace()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }
                            }
                            else{
                                response?.close()
                                runOnUiThread {
                                    Toast.makeText(this@LocksettingsAirbnb,"Error "+response, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Builds a new adapter over the current mappartment_array, with a vertical layout manager,
     * each time it runs, and drops the previous adapter. In this file it is reached only from
     * isassociated.
     */
    fun createtable(){
        locksettings_airbnb_recyclerView.adapter = LocksettingsAirbnbAdapter(mappartment_array)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        locksettings_airbnb_recyclerView.layoutManager = layoutManager
    }

    /**
     * Dismisses the previous dialog before creating a new one, so at most one is open through this
     * field. setCancelable(false) stops the back key from closing it, and the transparent
     * background leaves only the dialog layout visible.
     */
    fun showloading(){
        progressDialog?.dismiss()
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading(){
        // Does nothing when no dialog has been created yet; the field keeps the dismissed dialog
        // until showloading replaces it.
        progressDialog?.dismiss()
    }
}
