/*
 * Shows one user group, lets the user rename it, add members and remove members, and keeps the
 * member list in sync with the server. Each server call follows the same path: it reads the
 * username and an encrypted credential from shared preferences, decrypts the credential with a key
 * built from a string resource, and sends an OkHttp request asynchronously behind a non-cancelable
 * loading dialog. Removals arrive as local broadcasts. The group name taken from the launching
 * intent in onCreate is used by every request. The member list is fetched again on every onStart
 * and after each removal, then shown through a freshly built adapter.
 */
package com.gallanor.danalockde.useraccount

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
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ug_members

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_editusergroup.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class editusergroup : AppCompatActivity() {

    /**
     * Group name taken from the launching intent; it goes into the path or query string of every
     * request this activity sends.
     */
    var mgrouptoedit: String = ""
    /**
     * Backing list for the RecyclerView adapter; it is cleared and refilled only inside
     * runOnUiThread, after parsing has finished on the OkHttp thread.
     */
    var usersingroup_array: ArrayList<ug_members> = arrayListOf()

    /**
     * Receives local broadcasts with action EDITUSERGROUP_DELETE_USER and removes the user named
     * in the "value" extra.
     */
    val EDITUSERGROUP_DELETE_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val m = intent?.getStringExtra("value")
            if (intent?.action.equals("EDITUSERGROUP_DELETE_USER")) {

                // If the extra is absent, m is null and toString() passes the literal text "null"
                // to deleteuser.
                deleteuser(m.toString())

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editusergroup)

        if ("gerdalock" != "gerdalock") {
            //set font to Maven Pro
            val fontname = "fonts/Maven-Pro-Light-200-Regular.ttf"
            val font = Typeface.createFromAsset(applicationContext.assets, fontname)
            val fontheader = findViewById(R.id.editusergroup_header) as TextView
            fontheader.setTypeface(font)
        }

        val intent = intent
        // The caller must supply GROUPNAME, because a null extra cannot be stored in the non-null
        // mgrouptoedit.
        val groupname = intent.getStringExtra("GROUPNAME")
        mgrouptoedit = groupname
        btn_editusergroup_name_value.setText(mgrouptoedit)

        // setText above runs before the TextWatcher is attached, so the prefilled name does not
        // count as an edit; the flag starts false here.
        groupnamewaschanged = false

        // Back sends a rename only if the name field was touched; renameandfinish closes the
        // activity itself once the request completes.
        btn_back_editusergroup.setOnClickListener({
            if (groupnamewaschanged) {
                renameandfinish(btn_editusergroup_name_value.text.toString())
            } else {
                //back
                finish()
            }
        })

        btn_editusergroup_name_value.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Any edit sets the flag, even one that restores the original text, so back then
                // still sends a rename with an unchanged name.
                groupnamewaschanged = true
            }
        })

        //Add user to group
        btn_add_usertogroup.setOnClickListener { _ ->
            val newintent = Intent(this, addusertogroup::class.java)
            // The add screen receives the current group name; on return, onStart reloads the
            // members so new users appear.
            newintent.putExtra("GROUPNAME", mgrouptoedit)
            startActivity(newintent)
        }

        // Registered in onCreate and unregistered in onDestroy, so deletions are received for the
        // activity's whole lifetime, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                EDITUSERGROUP_DELETE_USER, IntentFilter("EDITUSERGROUP_DELETE_USER"))

    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(EDITUSERGROUP_DELETE_USER)
    }

    /**
     * Holds the most recently shown loading dialog; hideloading dismisses only this one.
     */
    private var progressDialog: Dialog? = null

    var groupnamewaschanged: Boolean = false


    /**
     * Renames the group through the cmd=group.rename query API, using the decrypted stored
     * password rather than the bearer token. The activity finishes on success or network failure
     * and stays open with a toast on an HTTP error. If either stored value is empty, no request is
     * made and the activity stays open.
     */
    fun renameandfinish(newgroupname: String) {
        //check if username and password is in sharedpreferences
        val sharedpref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        //getting username
        val username: String = sharedpref.getString("com.gallanor.danalockde.userusername", "")
        if (username.isNotEmpty()) {
            //getting encrypted password
            val encryptedtoken: String = sharedpref.getString("com.gallanor.danalockde.userpassword", "")
            if (encryptedtoken.isNotEmpty()) {
                // Builds the AES password from the reversed resource string: drop 5 chars to get
                // ckeytmp, drop 5 more to get cckeytmp, then take ckeytmp's first 5 chars
                // reversed. For a 20-char reversed string, that gives "LnzPr" plus 5 chars plus
                // the last 10 chars. The string must have at least 10 chars, or removeRange
                // throws.
                val key = resources.getString(R.string.dana_blue).reversed()
                val c_key_array_tmp = key
                val ckeytmp = c_key_array_tmp.removeRange(0, 5)
                val cckeytmp = ckeytmp.removeRange(0, 5)
                val lkeytmp = ckeytmp.length
                val ckey1array = ckeytmp.removeRange(5, lkeytmp)
                var ckey1 = ckey1array
                ckey1 = ckey1.reversed()
                val ckey = "LnzPr" + ckey1 + cckeytmp

                val k = AesCbcWithIntegrity.keys(ckey)
                // The stored credential is expected in the library's CipherTextIvMac string form;
                // decryptString verifies the MAC before returning the plaintext.
                val plain = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedtoken), k)

                val jsonObject = JSONObject()
                // All parameters travel in the URL, so the POST body is only an empty JSON object.
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
                //API call
                val URL = danaserver + "/?cmd=group.rename&idu=" + URLEncoder.encode(username, "UTF-8") + "&idp=" + URLEncoder.encode(plain, "UTF-8") + "&name=" + URLEncoder.encode(mgrouptoedit, "UTF-8") + "&newname=" + URLEncoder.encode(newgroupname, "UTF-8")
                val client = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                val request = Request.Builder()
                        .url(URL)
                        .post(body)
                        .build()

                showloading()

                client.newCall(request).enqueue(object : Callback {
                    // On a network failure the dialog is dismissed and the activity still closes,
                    // without the rename having been confirmed.
                    override fun onFailure(call: Call?, e: IOException?) {
                        //get out of loading
                        runOnUiThread() {
                            hideloading()
                            finish()
                        }
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // The status and reason phrase are copied before the response is closed on
                        // the worker thread, so only plain values reach the UI-thread block.
                        val ok = response?.isSuccessful == true
                        val msg = response?.message() ?: ""
                        response?.close()
                        //get out of loading
                        runOnUiThread() {
                            hideloading()
                            if (ok) {
                                finish()
                            } else {
                                // Shows the HTTP reason phrase, which can be empty, and keeps the
                                // user on the screen so they can retry with back.
                                Toast.makeText(this@editusergroup, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so it blocks input until hideloading is called
     * from a request callback.
     */
    fun showloading() {
        val progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog.setContentView(R.layout.dialog)
        progressDialog.setCancelable(false)
        progressDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog.show()
        this.progressDialog = progressDialog
    }

    fun hideloading() {
        progressDialog?.dismiss()
    }

    override fun onStart() {
        super.onStart()
        // Runs on first display and on every return from another screen, such as addusertogroup,
        // so the list reflects server changes.
        getusersingroup()
    }

    /**
     * Removes one member with a DELETE to the group's members endpoint, authenticated with the
     * decrypted stored token. On 401 it obtains a new access token through SDUhelperclass and
     * calls itself again with the same user; the stored token is re-read and decrypted on each
     * call.
     */
    fun deleteuser(usertodelete: String) {
        //check if username and token is in sharedpreferences
        val sharedpref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        //getting username
        val username: String = sharedpref.getString("com.gallanor.danalockde.userusername", "")
        if (username.isNotEmpty()) {
            //getting encrypted token
            val encryptedtoken: String = sharedpref.getString("com.gallanor.danalockde.usertoken", "")
            if (encryptedtoken.isNotEmpty()) {
                val key = resources.getString(R.string.dana_blue).reversed()
                val c_key_array_tmp = key
                val ckeytmp = c_key_array_tmp.removeRange(0, 5)
                val cckeytmp = ckeytmp.removeRange(0, 5)
                val lkeytmp = ckeytmp.length
                val ckey1array = ckeytmp.removeRange(5, lkeytmp)
                var ckey1 = ckey1array
                ckey1 = ckey1.reversed()
                val ckey = "LnzPr" + ckey1 + cckeytmp

                val k = AesCbcWithIntegrity.keys(ckey)
                val plain = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedtoken), k)

                // The body sent is {"users": usertodelete}, carrying a single name as a string.
                val jsonObject = JSONObject(mapOf("users" to usertodelete))

                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())
                //API call
                val URL = danaserver + "/ekey/v2/groups/" + Uri.encode(mgrouptoedit) + "/members"
                val client = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()

                val request = Request.Builder()
                        .url(URL)
                        .delete(body)
                        .addHeader("Authorization", "Bearer $plain")
                        .build()

                showloading()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        //stop
                        runOnUiThread() {
                            hideloading()
                        }
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // The body can be read only once, so it is stored in str before being
                        // logged.
                        val str = response?.body()?.string()
                        println("DEBUG: " + response?.code() + " " + str)
                        runOnUiThread() {
                            hideloading()
                        }
                        if (response?.code() == 401) {
                            // If the refresh reports failure, its error text is shown and no
                            // further retry is attempted.
                            SDUhelperclass.getnewuseraccesstoken("deleteuser", callback = { finished: Boolean, error: String ->
                                if (finished) {
                                    runOnUiThread() {
                                        deleteuser(usertodelete)
                                    }
                                } else {
                                    runOnUiThread() {
                                        Toast.makeText(this@editusergroup, error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        } else {
                            // Any status other than 401 reloads the member list, so the table
                            // shows the server's current state whether or not the delete
                            // succeeded.
                            runOnUiThread() {
                                getusersingroup()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Fetches the group, pulls its members and replaces the table contents. A 401 triggers a token
     * refresh followed by a repeat of this call. Parsing happens on the OkHttp thread; only the
     * finished list is handed to the UI thread.
     */
    fun getusersingroup() {
        //check if username and token is in shared preferences
        val preferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        //getting username
        val username: String = preferences.getString("com.gallanor.danalockde.userusername", "")
        if (username.isNotEmpty()) {
            //getting encrypted token
            val encryptedtoken: String = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (encryptedtoken.isNotEmpty()) {
                val key = resources.getString(R.string.dana_blue).reversed()
                val c_key_array_tmp = key
                val ckeytmp = c_key_array_tmp.removeRange(0, 5)
                val cckeytmp = ckeytmp.removeRange(0, 5)
                val lkeytmp = ckeytmp.length
                val ckey1array = ckeytmp.removeRange(5, lkeytmp)
                var ckey1 = ckey1array
                ckey1 = ckey1.reversed()
                val ckey = "LnzPr" + ckey1 + cckeytmp

                val k = AesCbcWithIntegrity.keys(ckey)
                val plain = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(encryptedtoken), k)

                //API calls
                //Get
                val danaserverstr = danaserver + "/ekey/v2/groups/" + Uri.encode(mgrouptoedit)

                val client = OkHttpClient()

                val getRequest = Request.Builder()
                        .url(danaserverstr)
                        .get()
                        .addHeader("Authorization", "Bearer $plain")
                        .build()

                showloading()
                client.newCall(getRequest).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {

                        runOnUiThread() {
                            hideloading()
                        }
                        if (response?.code() == 401) {
                            // The 401 response is closed before the refresh so its connection is
                            // released.
                            response.close()
                            //get new access token and retry
                            SDUhelperclass.getnewuseraccesstoken("getusersingroup", callback = { finished: Boolean, error: String ->
                                if (finished) {
                                    runOnUiThread() {
                                        getusersingroup()
                                    }
                                } else {
                                    runOnUiThread() {
                                        Toast.makeText(this@editusergroup, error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        } else {

                            val sresponse = response?.body()?.string()

                            val gson = GsonBuilder().create()
                            val loaded = arrayListOf<ug_members>()
                            try {
                                var key2: String = ""
                                // Expects a JSON object whose "members" key maps names to member
                                // objects; for example, {"members":{"a":{…},"b":{…}}} yields two
                                // entries. Other top-level keys are ignored.
                                val secondJsonObj = JSONObject(sresponse)
                                val iterator: Iterator<*> = secondJsonObj.keys()
                                while (iterator.hasNext()) {
                                    key2 = iterator.next() as String
                                    when (key2) {
                                        "members" -> {
                                            val value = secondJsonObj.get(key2)
                                            val values = JSONObject(value.toString())

                                            val iterator2: Iterator<*> = values.keys()
                                            while (iterator2.hasNext()) {
                                                val ukey2 = iterator2.next() as String
                                                val subvalues = values.getString(ukey2)
                                                // A member that Gson cannot map is skipped silently;
                                                // the others are still shown.
                                                try {
                                                    val ug_member = gson.fromJson(subvalues, ug_members::class.java)
                                                    loaded.add(ug_member)
                                                } catch(error: Exception) {

                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                // On a parse error the list is still replaced below, with whatever
                                // members were read before the error, possibly none.
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch(error: NullPointerException) {
                                error.printStackTrace()
                            }
                            // Clearing and refilling on the UI thread keeps the adapter's list
                            // from changing while the RecyclerView reads it.
                            runOnUiThread() {
                                usersingroup_array.clear()
                                usersingroup_array.addAll(loaded)
                                createtable()
                            }
                        }
                    }
                    override fun onFailure(call: Call?, e: IOException?) {
                        //STOP
                        hideloading()
                    }
                })
            }
        }
    }

    /**
     * Sets a new adapter over usersingroup_array and a vertical LinearLayoutManager; calling it
     * again rebuilds the view from the current list contents.
     */
    fun createtable() {
        //init and populate table
        val recyclerView = findViewById(R.id.useraccount_usersindomain_recyclerView) as RecyclerView
        recyclerView.adapter = editusergroupAdapter(usersingroup_array)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        useraccount_usersindomain_recyclerView.layoutManager = layoutManager
    }

}
