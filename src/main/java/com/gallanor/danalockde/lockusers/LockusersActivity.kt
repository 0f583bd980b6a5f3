/*
 * Lists the users, groups and Airbnb reservations of the lock selected in MainActivity, and lets
 * the user edit, delete or invite them. Each server operation reads a stored username, token or
 * password from the "myprefs" preferences and decrypts it with a key rebuilt from a string
 * resource. It then sends an OkHttp request to danaserver and hands the response to a callback
 * class that is given this activity; showloading puts up a non-cancelable dialog before every
 * request. Requests from other code arrive as local broadcasts, which the receiver fields turn
 * into calls of the edit, delete and Airbnb methods. createuserstable merges mlockusers,
 * mlockgroups and mreservations into one sorted list for the RecyclerView, and the selected lock
 * comes from MainActivity's static rVkeys, mKeys and rVkeys_selected.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.prirevel.keys.DLKey
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.BuildConfig
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ab_reservations
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class LockusersActivity : AppCompatActivity() {

    /**
     * Rebuilt from scratch by each createuserstable call. It holds users, groups and still-open
     * reservations before they are sorted.
     */
    var lockuser_values = arrayListOf<lu_activity>()
    /**
     * Server results for the lock's users and groups. Nothing in this class assigns them;
     * createuserstable only reads them and needs mlockgroups to be non-null whenever mlockusers
     * is.
     */
    var mlockusers: mc_lockuser? = null
    var mlockgroups: mc_lockuser? = null
    /**
     * Reservation data that may stay null, in which case createuserstable adds no reservation
     * rows.
     */
    var mreservations: ab_reservations? = null

    /**
     * Only one loading dialog is referenced at a time: showloading replaces it and hideloading
     * dismisses it.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusers)

        // Every flavor except gerdalock draws the header in the bundled Maven Pro font. The
        // gerdalock flavor keeps the layout's default typeface.
        if (BuildConfig.FLAVOR != "gerdalock") {
            val myTypeface = Typeface.createFromAsset(applicationContext.assets,"fonts/Maven-Pro-Light-200-Regular.ttf")
            var tv = findViewById(R.id.lockusers_header) as TextView
            tv.typeface = myTypeface
        }

        // The lock name is taken from mKeys, indexed by rVkeys_selected, the same index the
        // request methods apply to rVkeys. The isNotEmpty check leaves the label untouched when no
        // keys are loaded.
        if (MainActivity.mKeys.isNotEmpty()) {
            val mKey = MainActivity.mKeys[MainActivity.rVkeys_selected]
            val lockuserslockName = findViewById(R.id.lockusers_lockname) as TextView
            lockuserslockName.text = mKey.alias
        }

        val btn_back = findViewById(R.id.btn_back_lockusers) as ImageButton

        btn_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        val btn_inviteuser = findViewById(R.id.btn_inviteuser_lockusers) as ImageButton

        btn_inviteuser.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@LockusersActivity, LockusersInviteActivity::class.java)
                this@LockusersActivity.startActivity(intent)
            }
        })

        // Receivers are registered here and unregistered in onDestroy, so they keep firing while
        // the activity exists, even in the background. The receiver fields are property
        // initializers that run at construction, before onCreate, so they are already set here
        // although they are declared further down.
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_EDIT_USER, IntentFilter("LOCKUSERS_EDIT_USER"))
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_DELETE_USER, IntentFilter("LOCKUSERS_DELETE_USER"))
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_EDIT_GROUP, IntentFilter("LOCKUSERS_EDIT_GROUP"))
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_DELETE_GROUP, IntentFilter("LOCKUSERS_DELETE_GROUP"))
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_AIRBNB_EXPIREDTOKEN, IntentFilter("LOCKUSERS_AIRBNB_EXPIREDTOKEN"))
        LocalBroadcastManager.getInstance(this).registerReceiver(LOCKUSERS_AIRBNB_GOINVITE, IntentFilter("LOCKUSERS_AIRBNB_GOINVITE"))

    }

    /**
     * Fetches the user list every time the activity becomes visible, so returning from the invite
     * or edit screens shows fresh data.
     */
    override fun onStart() {
        super.onStart()
        getLockUsers()
    }

    /**
     * Must unregister the same six instances registered in onCreate; otherwise
     * LocalBroadcastManager would keep a reference to this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_EDIT_USER)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_DELETE_USER)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_EDIT_GROUP)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_DELETE_GROUP)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_AIRBNB_EXPIREDTOKEN)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LOCKUSERS_AIRBNB_GOINVITE)
    }

    /**
     * Opens the Airbnb invite screen. The guest email and the start and end values are passed
     * through unchanged as string extras.
     */
    fun goinviteairbnb(email: String, start: String, end: String){
        val intent = Intent(this, LockusersInviteAirbnbActivity::class.java)
        intent.putExtra("airbnbinvite_email", email)
        intent.putExtra("airbnbinvite_start", start)
        intent.putExtra("airbnbinvite_end",end)
        startActivity(intent)
    }

    /**
     * Sends the server's airbnb.authenticate command for the selected lock, with the username and
     * the decrypted password. If either preference is empty the method does nothing, and no dialog
     * appears.
     */
    fun authenticateairbnb(){

        // Indexes rVkeys directly, so rVkeys must be non-empty and rVkeys_selected in range
        // whenever this is called.
        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val idu = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (idu.length > 0) {
            val userpin2 = sharedPreferences.getString("com.gallanor.danalockde.userpassword", "")
            if (userpin2.length > 0) {

                // derive the AES password from the scrambled resource string
                var pin: String = resources.getString(R.string.dana_blue)
                // The resource text is reversed and its first five characters are dropped. Of what
                // is left, the first five characters are reversed back into pin and everything
                // after them becomes pin_tail; the fixed prefix, pin and pin_tail are then joined
                // in that order. The same steps recur in every request method and must stay
                // identical, or the stored values can no longer be decrypted.
                pin = pin.reversed()
                pin = pin.removeRange(0,5)
                val setup_dana = pin
                val pin_tail = setup_dana.removeRange(0,5)
                pin = setup_dana.removeRange(5,setup_dana.length)
                pin = pin.reversed()
                var random: String = "LnzPr"
                random = random + pin + pin_tail
                // keys() turns the assembled string into the key pair. decryptString parses the
                // stored value as IV, MAC and ciphertext and throws if the MAC does not match, for
                // example when the value was written with another key.
                val dana_key = AesCbcWithIntegrity.keys(random)
                val userpassword = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpin2), dana_key)

                // The body is an empty JSON object sent with POST; every parameter travels in the
                // query string.
                val json = JSONObject()

                val JSON_TYPE = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON_TYPE, json.toString())

                // The username and password are URL-encoded so that characters such as & or +
                // cannot break the query; the lock id is appended as it is.
                val url: String = danaserver + "/?cmd=airbnb.authenticate" +
                        "&idu=" + URLEncoder.encode(idu, "UTF-8") +
                        "&idp=" + URLEncoder.encode(userpassword, "UTF-8") +
                        "&lock=" + mKey

                // The read timeout is 60 seconds here and in the other airbnb commands, compared
                // with 20 seconds for the user list.
                val client = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                // The dialog is shown before enqueue, so it is already visible when the callback
                // runs. Dismissing it depends on a later hideloading call.
                showloading()
                client.newCall(request).enqueue(LockusersAuthenticateAirbnbCallback(this@LockusersActivity));

            }
        }
    }

    /**
     * Expects the user name in the "value" extra and ignores the broadcast if that extra is
     * missing. The action check repeats the IntentFilter and guards against other intents reaching
     * this object.
     */
    val LOCKUSERS_EDIT_USER = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val mKey = intent?.getStringExtra("value")
            if (intent?.action == "LOCKUSERS_EDIT_USER")
                if (mKey != null)
                    this@LockusersActivity.edituser(mKey)
        }
    }

    /**
     * Users and groups share LockusersEdituserActivity. The "type" extra, USER or GROUP, tells
     * that activity which kind of name it receives.
     */
    fun edituser(user: String) {
        val intent = Intent(this, LockusersEdituserActivity::class.java)
        intent.putExtra("type", "USER")
        intent.putExtra("name", user)
        startActivity(intent)
    }

    val LOCKUSERS_EDIT_GROUP = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val mGroup = intent?.getStringExtra("value")
            if (intent?.action == "LOCKUSERS_EDIT_GROUP")
                if (mGroup != null)
                    this@LockusersActivity.editgroup(mGroup)
        }
    }

    fun editgroup(group: String) {
        val intent = Intent(this, LockusersEdituserActivity::class.java)
        intent.putExtra("type", "GROUP")
        intent.putExtra("name", group)
        startActivity(intent)
    }

    /**
     * Delete-user broadcasts are handled by LockusersDeleteUserReceiver, which is given this
     * activity to call back into.
     */
    val LOCKUSERS_DELETE_USER = LockusersDeleteUserReceiver(this@LockusersActivity)

    /**
     * Sends an authenticated DELETE for one user of the selected lock. An empty rVkeys shows a
     * toast and returns; an empty stored token makes the method return silently.
     */
    fun deleteuser(user: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val usertoken2 = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
        if (usertoken2.length > 0) {

            // derive the AES password from the scrambled resource string
            var pin: String = resources.getString(R.string.dana_blue)
            pin = pin.reversed()
            pin = pin.removeRange(0,5)
            val setup_dana = pin
            val pin_tail = setup_dana.removeRange(0,5)
            pin = setup_dana.removeRange(5,setup_dana.length)
            pin = pin.reversed()
            var random: String = "LnzPr"
            random = random + pin + pin_tail
            val dana_key = AesCbcWithIntegrity.keys(random)
            val usertoken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken2), dana_key)

            // All whitespace is removed before encoding, so "ann smith" is sent as "annsmith".
            // DeleteUserCallback still receives the untouched name.
            val regex = "\\s".toRegex()
            val trimmedString = regex.replace(user, "")

            val url: String = danaserver + "/ekey/v3/locks/" + mKey + "/users/" + URLEncoder.encode(trimmedString, "UTF-8")

            // A plain client with OkHttp's default timeouts, built anew for this one request.
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .delete()
                .addHeader("Authorization", "Bearer $usertoken")
                .build()

            showloading()
            client.newCall(request).enqueue(DeleteUserCallback(this@LockusersActivity, user));
        }
    }

    /**
     * Delete-group broadcasts are handled by LockusersDeleteGroupReceiver, which is given this
     * activity.
     */
    val LOCKUSERS_DELETE_GROUP = LockusersDeleteGroupReceiver(this@LockusersActivity)

    /**
     * Works like deleteuser but for a group. It also requires a stored username, although only the
     * token is sent.
     */
    fun deletegroup(group: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val idu = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (idu.length > 0) {
            val usertoken2 = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken2.length > 0) {

                // derive the AES password from the scrambled resource string
                var pin: String = resources.getString(R.string.dana_blue)
                pin = pin.reversed()
                pin = pin.removeRange(0,5)
                val setup_dana = pin
                val pin_tail = setup_dana.removeRange(0,5)
                pin = setup_dana.removeRange(5,setup_dana.length)
                pin = pin.reversed()
                var random: String = "LnzPr"
                random = random + pin + pin_tail
                val dana_key = AesCbcWithIntegrity.keys(random)
                val usertoken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken2), dana_key)

                // URLEncoder does form encoding and turns a space into +, which a path segment
                // would read as a literal plus, so + is swapped for %20. For example, "Front Door"
                // becomes "Front+Door" and then "Front%20Door". Unlike deleteuser, whitespace is
                // kept.
                val url: String = danaserver + "/ekey/v3/locks/" + mKey + "/groups/" + URLEncoder.encode(group, "UTF-8").replace("+", "%20")

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Authorization", "Bearer $usertoken")
                    .build()

                showloading()
                client.newCall(request).enqueue(LockusersDeleteGroupCallback(this@LockusersActivity, group));
            }
        }
    }

    /**
     * Any broadcast with this action triggers authenticateairbnb; no extras are read.
     */
    val LOCKUSERS_AIRBNB_EXPIREDTOKEN = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "LOCKUSERS_AIRBNB_EXPIREDTOKEN")
                this@LockusersActivity.authenticateairbnb()
        }
    }

    /**
     * All three extras must be present. If any one is missing, the broadcast is dropped without
     * feedback.
     */
    val LOCKUSERS_AIRBNB_GOINVITE = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val email: String? = intent?.getStringExtra("airbnbinvite_email")
            val start: String? = intent?.getStringExtra("airbnbinvite_start")
            val end: String? = intent?.getStringExtra("airbnbinvite_end")

            if (intent?.action == "LOCKUSERS_AIRBNB_GOINVITE")
                if (email != null && start != null && end != null)
                    this@LockusersActivity.goinviteairbnb(email,start,end)
        }
    }

    /**
     * Loads the selected lock's users. The selected rVkeys entry is compared, ignoring case, with
     * the deviceId of each DLKey in mKeys. With duplicates the last match wins, because forEach
     * does not stop early, and no match shows a toast and returns.
     */
    fun getLockUsers(){
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        var danaKey: DLKey? = null
        MainActivity.mKeys.forEach  mKeys@{
            if (it.deviceId.toUpperCase()==mKey.toUpperCase())
                danaKey = it
        }
        if (danaKey==null) {
            Toast.makeText(this@LockusersActivity, "Key == null", Toast.LENGTH_SHORT).show()
            return
        }

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val usertoken2 = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
        if (usertoken2.length > 0) {

            // derive the AES password from the scrambled resource string
            var pin: String = resources.getString(R.string.dana_blue)
            pin = pin.reversed()
            pin = pin.removeRange(0,5)
            val setup_dana = pin
            val pin_tail = setup_dana.removeRange(0,5)
            pin = setup_dana.removeRange(5,setup_dana.length)
            pin = pin.reversed()
            var random: String = "LnzPr"
            random = random + pin + pin_tail
            val dana_key = AesCbcWithIntegrity.keys(random)
            val usertoken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken2), dana_key)

            // danaKey is assigned inside the forEach lambda, so Kotlin cannot smart-cast it after
            // the null check, hence the ?. operator. The URL uses the DLKey's deviceId in its
            // stored case, not the rVkeys string used for matching.
            val url: String = danaserver + "/ekey/v3/locks/" + danaKey?.deviceId + "/users"

            // In OkHttp, pingInterval affects only HTTP/2 and WebSocket connections. The read
            // timeout here is 20 seconds.
            val client = OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(1, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer $usertoken")
                .build()

            showloading()
            client.newCall(request).enqueue(GetLockUsersCallback(this@LockusersActivity));

        }
    }

    /**
     * Loads the lock's groups with an authenticated GET. Like deletegroup, it needs both the
     * username and the token preferences, and it returns silently when either is empty.
     */
    fun getGroups(){
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this@LockusersActivity, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
            return
        }
        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val idu = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (idu.length > 0) {
            val usertoken2 = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken2.length > 0) {

                // derive the AES password from the scrambled resource string
                var pin: String = resources.getString(R.string.dana_blue)
                pin = pin.reversed()
                pin = pin.removeRange(0,5)
                val setup_dana = pin
                val pin_tail = setup_dana.removeRange(0,5)
                pin = setup_dana.removeRange(5,setup_dana.length)
                pin = pin.reversed()
                var random: String = "LnzPr"
                random = random + pin + pin_tail
                val dana_key = AesCbcWithIntegrity.keys(random)
                val usertoken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken2), dana_key)

                val url: String = danaserver + "/ekey/v3/locks/" + mKey + "/groups"

                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $usertoken")
                    .build()

                showloading()
                client.newCall(request).enqueue(GetGroupsCallback(this@LockusersActivity));
            }
        }
    }

    /**
     * Sends the airbnb.isassociated command with the same credentials and lock parameters as
     * authenticateairbnb. Reading the reply is left to LockusersActivityIsassociatedCallback.
     */
    fun isassociated(){

        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val idu = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (idu.length > 0) {
            val userpin2 = sharedPreferences.getString("com.gallanor.danalockde.userpassword", "")
            if (userpin2.length > 0) {

                // derive the AES password from the scrambled resource string
                var pin: String = resources.getString(R.string.dana_blue)
                pin = pin.reversed()
                pin = pin.removeRange(0,5)
                val setup_dana = pin
                val pin_tail = setup_dana.removeRange(0,5)
                pin = setup_dana.removeRange(5,setup_dana.length)
                pin = pin.reversed()
                var random: String = "LnzPr"
                random = random + pin + pin_tail
                val dana_key = AesCbcWithIntegrity.keys(random)
                val userpassword = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpin2), dana_key)

                val json = JSONObject()

                val JSON_TYPE = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON_TYPE, json.toString())

                val url: String = danaserver + "/?cmd=airbnb.isassociated" +
                        "&idu=" + URLEncoder.encode(idu, "UTF-8") +
                        "&idp=" + URLEncoder.encode(userpassword, "UTF-8") +
                        "&lock=" + mKey

                val client = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                showloading()
                client.newCall(request).enqueue(LockusersActivityIsassociatedCallback(this@LockusersActivity));

            }
        }
    }

    /**
     * Same request shape as isassociated, plus listing_id. That value is appended to the query
     * without encoding and is also handed to GetReservationsCallback.
     */
    fun getreservations(listing_id: String){

        val mKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val idu = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (idu.length > 0) {
            val userpin2 = sharedPreferences.getString("com.gallanor.danalockde.userpassword", "")
            if (userpin2.length > 0) {

                // derive the AES password from the scrambled resource string
                var pin: String = resources.getString(R.string.dana_blue)
                pin = pin.reversed()
                pin = pin.removeRange(0,5)
                val setup_dana = pin
                val pin_tail = setup_dana.removeRange(0,5)
                pin = setup_dana.removeRange(5,setup_dana.length)
                pin = pin.reversed()
                var random: String = "LnzPr"
                random = random + pin + pin_tail
                val dana_key = AesCbcWithIntegrity.keys(random)
                val userpassword = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpin2), dana_key)

                val json = JSONObject()

                val JSON_TYPE = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON_TYPE, json.toString())

                val url: String = danaserver + "/?cmd=airbnb.reservations" +
                        "&idu=" + URLEncoder.encode(idu, "UTF-8") +
                        "&idp=" + URLEncoder.encode(userpassword, "UTF-8") +
                        "&lock=" + mKey +
                        "&listing_id=" + listing_id

                val client = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

                showloading()
                client.newCall(request).enqueue(GetReservationsCallback(this@LockusersActivity, listing_id));

            }
        }
    }

    /**
     * lockuser_values is cleared first. An early return on a null mlockusers therefore leaves it
     * empty and leaves the RecyclerView's current adapter in place.
     */
    fun createuserstable(){

        lockuser_values.clear()

        if (mlockusers==null) return

        val sharedPreferences: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val idu = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")

        // The sorting letter decides block order. A marks the entry whose user equals the stored
        // username ignoring case, B marks other users, C marks groups, and reservations come last
        // with D.
        for (item in mlockusers!!.links) {
            if (idu.toUpperCase()==item.user.toUpperCase()) {
                item.sorting = "A"
            } else {
                item.sorting = "B"
            }
            lockuser_values.add(item)
        }

        for (item in mlockgroups!!.links) {
            item.sorting = "C"
            lockuser_values.add(item)
        }

        // A reservation is skipped when any collected row has a user equal to its guest email.
        // This comparison is case-sensitive, unlike the username check above.
        if (mreservations!=null && mreservations?.response!=null) {
            for (item in mreservations!!.response) {
                var found = false
                lockuser_values.forEach {
                    if (it.user == item.guest_email)
                        found = true
                }
                if (!found) {
                    // end_date is read as Unix seconds. With the clock at 1000, an end_date of
                    // "2000" is kept and "500" is dropped; an empty end_date is never added.
                    val unixTime: Long = System.currentTimeMillis() / 1000L
                    if (item.end_date != "" && item.end_date.toLong() > unixTime) {
                        // Builds a row from the confirmation code, the literal AIRBNB, the start
                        // and end values and the guest email. The final argument is the letter D.
                        val entry = lu_activity(
                            item.confirmation_code,
                            "AIRBNB",
                            item.start_date,
                            "",
                            item.guest_email,
                            "",
                            item.end_date,
                            "",
                            "",
                            0,
                            "",
                            "D"
                        )
                        lockuser_values.add(entry)
                    }
                }
            }
        }

        // Sorts by block letter, then user, then start, then end. All keys compare as strings, so
        // a start of "900" sorts after "1000".
        val lockuser_values2 = lockuser_values.sortedWith(compareBy({ it.sorting },{ it.user },{ it.start },{ it.end }))

        val recyclerView = findViewById(R.id.lockusersrecyclerView) as RecyclerView
        // A new adapter over the sorted copy is set on each call, so later changes to
        // lockuser_values do not reach it.
        recyclerView.adapter = LockusersAdapter(lockuser_values2)

        // The layout manager is replaced on every rebuild. It is looked up by the same view id as
        // the adapter's RecyclerView.
        val recyclerLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this@LockusersActivity, RecyclerView.VERTICAL, false)
        val recyclerView2 = findViewById(R.id.lockusersrecyclerView) as RecyclerView
        recyclerView2.layoutManager = recyclerLayoutManager
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so overlapping requests do not
     * stack dialogs. Back cannot cancel the dialog, so the screen stays covered until hideloading
     * runs.
     */
    fun showloading() {
        progressDialog?.dismiss()
        progressDialog = Dialog(this@LockusersActivity, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Does nothing when no dialog has been created yet. The reference is kept after dismissing, so
     * a repeated call dismisses the same dialog again.
     */
    fun hideloading() {
        progressDialog?.dismiss()
    }
}
