/*
 * Fetches the domain's users from the server, keeps only entries with role "U" behind a
 * placeholder "DUMMY.USER" row, and shows them through LockusersGuestsindomainAdapter. onCreate
 * calls getusersindomain, which decrypts the stored token, shows a blocking dialog and enqueues an
 * OkHttp GET. The callback runs on a background thread: it fills usersindomain_array and then
 * posts createtable to the UI thread. On a 401 it asks SDUhelperclass for a new token and, on
 * success, runs the whole request again.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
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
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class LockusersGuestsindomainActivity : AppCompatActivity() {

    private var progressDialog: Dialog? = null
    /**
     * Filled on the OkHttp callback thread and read by the adapter, and never cleared. Each
     * non-401 response appends to it, including another dummy row.
     */
    var usersindomain_array = ArrayList<mc_userindomain>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersguestsindomain)

        if ("gerdalock" != "gerdalock") {
            val myCustomFont = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            findViewById<TextView>(R.id.lockusers_guestsindomain_header).setTypeface(myCustomFont)
        }

        getusersindomain()

        findViewById<ImageButton>(R.id.btn_back_lockusers_guestsindomain).setOnClickListener {
            this.finish()
        }
    }

    /**
     * Does nothing, with no dialog and no request, when either the stored username or the stored
     * token is empty.
     */
    fun getusersindomain(){

        val preferences = getSharedPreferences("myprefs", 0)
        var userusername = preferences.getString("com.gallanor.danalockde.userusername", "")

        if (userusername.length > 0) {
            var usertoken = preferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0) {

                // Shared secret: fixed prefix, reversed first block and the rest of the reversed resource string
                val keytemp = resources.getString(R.string.dana_blue)
                // The resource string must be at least 10 characters long: each removeRange here
                // needs 5 characters to remove, or it throws.
                val keypart = keytemp.reversed().removeRange(0, 5)
                val keyend = keypart.removeRange(0, 5)
                val keystart = keypart.removeRange(5, keypart.length)
                var mysharedsecret = "LnzPr" + keystart.reversed() + keyend
                // Decryption only succeeds if this string matches the key the stored token was
                // encrypted with.
                var keyContainerOne = AesCbcWithIntegrity.keys(mysharedsecret)
                var usertokendecrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(usertoken), keyContainerOne)

                var url = danaserver + "/ekey/v2/users"

                val client = OkHttpClient()

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + usertokendecrypted)
                    .build()

                // The dialog is shown before the call is enqueued and is dismissed in both
                // onResponse and onFailure.
                showloading()

                client.newCall(request).enqueue(object : Callback{

                    override fun onResponse(call: Call?, response: Response?) {
                        // onResponse runs off the main thread, so every UI change is posted with
                        // runOnUiThread.
                        runOnUiThread{ hideloading() }

                        // Every status other than 401, and a null response, takes the parsing path
                        // below.
                        if (response == null || response.code() != 401) {

                            val body = response?.body()?.string()

                            val gson = GsonBuilder().create()

                            // Added first so it always sits at position 0; the adapter recognises
                            // "DUMMY.USER" and shows an editable field for it.
                            val userindomain_dummy = gson.fromJson("{\"user\":\"DUMMY.USER\",\"role\":\"U\"}", mc_userindomain::class.java)
                            usersindomain_array.add(userindomain_dummy)

                            try {
                                // The body must be a JSON object whose values are user objects;
                                // the keys are ignored. Example:
                                // {"a":{"user":"X","role":"U"},"b":{"user":"Y","role":"A"}} adds
                                // only X. A null body makes JSONObject throw the
                                // NullPointerException caught below.
                                val obj = JSONObject(body)

                                val iter = obj.keys()
                                while (iter.hasNext()) {
                                    val key = iter.next()
                                    val value = obj.getString(key)

                                    try {
                                        // Each entry is parsed in its own try, so one malformed
                                        // entry is skipped without losing the rest.
                                        val userindomain = gson.fromJson(value, mc_userindomain::class.java)
                                        if (userindomain.role == "U") {
                                            usersindomain_array.add(userindomain)
                                        }
                                    } catch (ex: Exception) {
                                    }

                                }

                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            // The table is built even when parsing failed, and then shows only the
                            // dummy row.
                            runOnUiThread { createtable() }
                        } else {

                            response.close()

                            // The retry calls getusersindomain again, which re-reads the token
                            // from preferences. A failed refresh shows the error as a toast and
                            // builds no list.
                            SDUhelperclass.getnewuseraccesstoken("getusersindomain") { success, error ->
                                runOnUiThread {
                                    if (success == true) {
                                        getusersindomain()
                                    } else {
                                        Toast.makeText(this@LockusersGuestsindomainActivity, error, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }

                        }
                    }

                    // A network failure removes the dialog and shows the error as a toast, but builds no table.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(this@LockusersGuestsindomainActivity, e?.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
        }
    }

    /**
     * Each call creates a new adapter over the current contents of usersindomain_array.
     */
    fun createtable(){

        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).adapter = LockusersGuestsindomainAdapter(usersindomain_array)
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the request runs. Each call replaces
     * progressDialog, so hideloading only dismisses the latest dialog.
     */
    fun showloading(){

        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()

    }

    fun hideloading(){

        progressDialog?.dismiss()

    }

}
