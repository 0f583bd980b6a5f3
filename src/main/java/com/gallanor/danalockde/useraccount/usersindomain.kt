/*
 * Shows the users of the signed-in account's domain in a list and lets them be deleted. On start
 * the activity decrypts the stored access token, fetches the user collection from the server and
 * fills a shared list that a RecyclerView adapter displays. A delete request arrives as a local
 * broadcast carrying the user id. It sends an HTTP DELETE and then reloads the list. Both requests
 * show a blocking progress dialog, repeat themselves after a successful token refresh following a
 * 401, and do nothing when no user name or token is stored.
 */
package com.gallanor.danalockde.useraccount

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

import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.R
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import com.google.gson.GsonBuilder

class usersindomain : AppCompatActivity() {
    private var progressDialog: Dialog? = null
    /**
     * Refilled on the UI thread from each fetch's parsed result, and handed by createtable to the
     * adapter. Each result replaces the previous contents, so it never holds entries from two
     * loads.
     */
    var usersindomain_array :ArrayList<mc_userindomain> = ArrayList()



    /**
     * Starts the first fetch before the receiver is registered, so a delete broadcast only takes
     * effect once onCreate has finished.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_useraccountusersindomain)
        if ("gerdalock" != "gerdalock") {
            val mavenpro = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val maven1:TextView = findViewById(R.id.useraccount_usersindomain_header)
            maven1.setTypeface(mavenpro)


        }
        getusersindomain()
       val btnback:ImageButton = findViewById(R.id.btn_back_useraccount_usersindomain)
        btnback.setOnClickListener {
            finish()
        }

        // Registered here and unregistered in onDestroy, so deletes are only handled while this
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(USERSINDOMAIN_DELETE_USER, IntentFilter("USERSINDOMAIN_DELETE_USER"))

    }
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(USERSINDOMAIN_DELETE_USER)
    }

    /**
     * Only acts on the matching action and passes the "value" extra on as the id of the user to
     * delete.
     */
    val USERSINDOMAIN_DELETE_USER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")
            if(intent?.action == "USERSINDOMAIN_DELETE_USER"){
                deleteuser(value.toString())
            }
        }
    }

    /**
     * Deletes one user on the server and, whatever the outcome except 401, refreshes the list so
     * the table shows the server's current state. If no user name or encrypted token is stored, it
     * returns without a dialog or request.
     */
    fun deleteuser(usertodelete:String){
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if(username.length > 0){  //checken ob man angemeldet ist

            val crypted_user_Token = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            if(crypted_user_Token.length > 0 ){ // prüfe ob Token verasse ist

                val keys = AesCbcWithIntegrity.keys(  "LnzPr" + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(5,resources.getString(R.string.dana_blue).reversed().removeRange(0,5).length).reversed() + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(0,5)  )
                // The stored token is kept encrypted and is decrypted on every call, so a
                // refreshed token saved by the helper is picked up when the request is repeated.
                val user_Token = AesCbcWithIntegrity.decryptString(  AesCbcWithIntegrity.CipherTextIvMac(  crypted_user_Token  ),  keys  )

                // The user id is appended as the last path segment, for example
                // ".../ekey/v2/users/42" for id 42.
                var URL:String = danaserver+"/ekey/v2/users/"+usertodelete
                // Uses a longer read timeout of 60 seconds for the delete, while the fetch uses
                // the default client.
                val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
                val request = Request.Builder().url(URL).delete().addHeader("Authorization", "Bearer $user_Token").build()

                // The dialog is not cancelable, so the user waits until one of the callbacks below
                // dismisses it.
                showloading()
                client.newCall(request).enqueue(object: Callback {

                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                        }
                    }
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread{
                            hideloading()
                        }
                        // A 401 means the access token was rejected. The helper tries to get a new
                        // one, and on success the same delete is issued again. On failure, its
                        // message is shown as a toast.
                        response?.close()
                        if (response?.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken(  "deleteuser"){ result, text ->
                                runOnUiThread {
                                    if(result==true){
                                        deleteuser(  usertodelete  )
                                    }else{
                                        Toast.makeText(this@usersindomain, text, Toast.LENGTH_LONG).show()
                                    }

                                }
                            }

                        }else{// jede Antwort außer 401

                            // Any other status, errors included, leads to a reload rather than an
                            // in-place removal, so the list always comes from the server.
                            runOnUiThread {
                                getusersindomain()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Loads every user of the domain and rebuilds the table. The request runs asynchronously, so
     * the list stays empty until the response has been parsed.
     */
    fun getusersindomain() {

        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val username = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if(username.length > 0){  //checken ob man angemeldet ist

            val crypted_user_Token = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            if(crypted_user_Token.length > 0 ){ // prüfe ob Token verasse ist

                val keys = AesCbcWithIntegrity.keys(  "LnzPr" + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(5,resources.getString(R.string.dana_blue).reversed().removeRange(0,5).length).reversed() + resources.getString(R.string.dana_blue).reversed().removeRange(0,5).removeRange(0,5)  )
                val user_Token = AesCbcWithIntegrity.decryptString(  AesCbcWithIntegrity.CipherTextIvMac(  crypted_user_Token  ),  keys  )

                var URL:String = danaserver+"/ekey/v2/users"
                val client = OkHttpClient()
                val request = Request.Builder().url(URL).get().addHeader("Authorization", "Bearer $user_Token").build()

                showloading()
                client.newCall(request).enqueue(object: Callback {

                    override fun onFailure(call: Call?, e: IOException?) {
                        hideloading()
                    }
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread{
                            hideloading()
                        }
                        // Same refresh-and-retry rule as in deleteuser. After a successful refresh
                        // the whole fetch restarts, and its result replaces the list again.
                        if (response?.code() == 401) {
                            response?.close()
                            SDUhelperclass.getnewuseraccesstoken(  "getusersindomain"){ result, text ->
                                runOnUiThread {
                                    if(result==true){
                                        getusersindomain()
                                    }else{
                                        Toast.makeText(this@usersindomain, text, Toast.LENGTH_LONG).show()
                                    }

                                }
                            }

                        }else{// jede Antwort außer 401
                            val body = response?.body()?.string()
                            val gson = GsonBuilder().create()
                            val loaded = ArrayList<mc_userindomain>()

                            try{
                                // The body is expected to be a JSON object whose values each
                                // describe one user. getString returns a nested object as its JSON
                                // text, which Gson then maps. For example, {"a":{...},"b":{...}}
                                // yields two entries.
                                val obj = JSONObject(body)
                                    val it = obj.keys()
                                    while (it.hasNext()){
                                        val key = it.next()
                                        val objson = obj.getString(key)
                                        // A value that Gson cannot map is skipped, so one bad
                                        // entry does not stop the others from loading.
                                        try{
                                            val member =gson.fromJson(objson,mc_userindomain::class.java)
                                            loaded.add(member)
                                        }catch(e:Exception){
                                        }
                                }

                            }
                            catch (e: IOException){
                                e.printStackTrace()
                            }
                            catch (e: JSONException){
                                e.printStackTrace()
                            }
                            catch (e: NullPointerException){
                                // A missing body makes JSONObject throw here. The table is then
                                // still built, just with whatever entries were added.
                                e.printStackTrace()
                            }
                            // The table is rebuilt on the UI thread only after parsing is
                            // complete, so the adapter sees the finished list.
                            runOnUiThread {
                                usersindomain_array.clear()
                                usersindomain_array.addAll(loaded)
                                createtable()
                            }
                        }
                    }
                })
            }
        }
    }


    /**
     * Creates a new adapter over the shared list on every load instead of updating the existing
     * one, and sets a vertical layout manager each time.
     */
    fun createtable() {

        var recyclerView_usersindomain: RecyclerView = findViewById(R.id.useraccount_usersindomain_recyclerView)
        recyclerView_usersindomain.adapter = usersindomainAdapter(usersindomain_array)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.useraccount_usersindomain_recyclerView).layoutManager = layoutManager
    }

    // Zeigt den ProgressDialog an
    fun showloading(){
        // Each call replaces the stored reference, so hideloading dismisses only the most recently
        // shown dialog.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Safe to call when no dialog was ever shown, because the reference is then null and nothing
     * happens.
     */
    fun hideloading(){
        progressDialog?.dismiss()
    }
}
