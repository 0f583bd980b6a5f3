/*
 * Shows the users of the domain in a list and adds a chosen user to the group named by the
 * starting intent. In onCreate the activity reads the group name. getusersindomain then fetches
 * the users with a bearer token decrypted from shared preferences, fills usersindomain_array and
 * hands it to createtable for the RecyclerView. A local broadcast with action
 * ADDUSERTOGROUP_ADD_USER carries a user name, and its receiver calls adduser to PUT that user
 * into the group. Both requests show the loading dialog, hide it on response, and on a 401 ask
 * SDUhelperclass for a new token and then run themselves again on the main thread.
 */
package com.gallanor.danalockde.useraccount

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
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class addusertogroup : AppCompatActivity() {

    /**
     * Group name from the GROUPNAME extra, placed into the URL path percent-encoded, so a group
     * "My Team" gives danaserver + "/ekey/v2/groups/My%20Team/members".
     */
    var mgrouptoedit = ""
    private var progressDialog: Dialog? = null//loading dialog
    /**
     * Only getusersindomain fills this list, and it clears the list first, so a reload after a 401
     * does not duplicate entries. createtable hands this same list to the adapter.
     */
    var usersindomain_array  = arrayListOf<mc_userindomain>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addusertogroup)

        //special header font only for non-gerdalock clients
        if("gerdalock" != "gerdalock") {
            val myCustomFont = "fonts/Maven-Pro-Light-200-Regular.ttf"
            val tf = Typeface.createFromAsset(applicationContext.assets, myCustomFont)
            val textViewsThatNeedSpecialFont = findViewById<TextView>(R.id.addusertogroup_header)
            textViewsThatNeedSpecialFont.run{typeface = tf}
        }

        //group name to edit:
        mgrouptoedit = getIntent().getStringExtra("GROUPNAME")

        // The fetch is asynchronous, so the list only appears later, when createtable runs on the
        // main thread after the response is parsed.
        getusersindomain()

        val makegroup_btn_back = findViewById<ImageButton>(R.id.btn_back_addusertogroup)
        makegroup_btn_back.setOnClickListener {
            finish()
        }

        //Observer for users picked in the list to be added to the group
        LocalBroadcastManager.getInstance(this).registerReceiver(ADDUSERTOGROUP_ADD_USER,
            IntentFilter("ADDUSERTOGROUP_ADD_USER"));
    }

    /**
     * Unregisters the receiver registered in onCreate, so broadcasts stop reaching this activity
     * once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ADDUSERTOGROUP_ADD_USER);
    }

    //LOCAL BROADCAST RECEIVER TO get the user to add from the list
    val ADDUSERTOGROUP_ADD_USER = object : BroadcastReceiver() {
        // Acts only on the ADDUSERTOGROUP_ADD_USER action and passes the "value" extra on as the
        // user name.
        override fun onReceive(contxt: Context?, intent: Intent?) {

            //get username to add
            val str_back=intent?.getStringExtra("value")

            //check if this is the add user broadcast:
            if (intent?.getAction() == "ADDUSERTOGROUP_ADD_USER") {
                adduser(str_back.toString())
            }

        }
    }

    /**
     * Reads the stored user name and encrypted token, and sends nothing, with no dialog, if either
     * is empty. Otherwise it decrypts the token, PUTs the user to the group's members endpoint and
     * reports the outcome with a toast.
     */
    fun adduser(usertoadd:String){

        //get local username and token from storage:
        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var mymac: String = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (mymac.count() > 0) {
            var enctoken: String = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            if (enctoken.count() > 0) {
                var decToken = ""
                //decrypt access token if already existing
                run {
                    // Builds the AES password from a string resource by reversing it, trimming it
                    // and recombining parts of it, then decrypts the stored token with
                    // AesCbcWithIntegrity. getusersindomain repeats these exact steps for the same
                    // stored token, so both copies have to stay identical.
                    var accessKey = resources.getString(R.string.dana_blue).reversed().toString()
                    accessKey = accessKey.removeRange(0,5).toString()
                    var mpwpart1 = accessKey.removeRange(0,5).toString()
                    var mpwpart2 = accessKey.removeRange(5, accessKey.length).toString()
                    var mpw = "LnzPr" + mpwpart2.reversed().toString() + mpwpart1
                    var keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(mpw)
                    decToken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(enctoken), keys)
                }

                //build api parm:
                var apiparm = danaserver.toString() + "/ekey/v2/groups/"+URLEncoder.encode(mgrouptoedit, "UTF-8").replace("+", "%20")+"/members"

                //submit json
                val json = JSONObject(mapOf("users" to usertoadd))
                // The body holds a single field, so choosing alice sends {"users":"alice"}, with
                // the name as a plain string rather than an array.
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

                val client = OkHttpClient()

                val request = Request.Builder()
                    .url(apiparm)
                    .put(body)
                    .addHeader("Authorization", "Bearer " + decToken).build()

                // The dialog is shown before enqueue and dismissed in the callbacks. Those
                // callbacks run off the main thread, so UI work goes through runOnUiThread.
                showloading()

                client.newCall(request).enqueue(object : Callback {

                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread { hideloading() }
                        response?.close()

                        if(response!=null && response.code()==401) {
                            // On a 401 a new token is requested. When the callback reports isDone,
                            // adduser starts over and reads the token from preferences again;
                            // otherwise the status text is shown as a toast.
                            SDUhelperclass.getnewuseraccesstoken("adduser") { isDone, status ->
                                if (isDone) {
                                    runOnUiThread {
                                        //retry with the new token on main thread
                                        adduser(usertoadd)
                                    }
                                } else {
                                    runOnUiThread {
                                        Toast.makeText(this@addusertogroup, status, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }else{
                            // Only 200 counts as success. Any other code, for example 404, shows
                            // "ERROR 404".
                            if(response!=null && response.code()==200){
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(this@addusertogroup, R.string.ok, Toast.LENGTH_LONG).show()
                                    }
                                })
                            }else{
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(this@addusertogroup, "ERROR " + response?.code(), Toast.LENGTH_LONG).show()
                                    }
                                })
                            }
                        }

                    }

                    // A network failure only hides the dialog, and no message is shown.
                    override fun onFailure(call: Call?, e: IOException?) {
                        //hide loading screen
                        runOnUiThread {
                            hideloading()
                        }
                    }
                })
            }
        }
    }

    /**
     * Uses the same guards as adduser, so an empty stored user name or token ends the call with
     * the list cleared and no request sent.
     */
    fun getusersindomain(){
        usersindomain_array.clear()

        //get local username and token from storage:
        val sharedPref: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var mymac: String = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (mymac.count() > 0) {
            var enctoken: String = sharedPref.getString("com.gallanor.danalockde.usertoken", "")
            if (enctoken.count() > 0) {
                var decToken = ""
                //decrypt access token if already existing
                run {
                    var accessKey = resources.getString(R.string.dana_blue).reversed().toString()
                    accessKey = accessKey.removeRange(0,5).toString()
                    var mpwpart1 = accessKey.removeRange(0,5).toString()
                    var mpwpart2 = accessKey.removeRange(5, accessKey.length).toString()
                    var mpw = "LnzPr" + mpwpart2.reversed().toString() + mpwpart1
                    var keys: AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(mpw)
                    decToken = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(enctoken), keys)
                }


                //build api parm:
                var apiparm = danaserver.toString() + "/ekey/v2/users"


                    val client = OkHttpClient()
                    val request = Request.Builder()
                        .url(apiparm)
                        .get()
                        .addHeader("Authorization", "Bearer " + decToken)
                        .build()

                    showloading()

                    client.newCall(request).enqueue(object : Callback {
                        override fun onResponse(call: Call?, response: Response?) {
                            runOnUiThread {
                                hideloading()
                            }
                            // A 401 triggers the same token refresh as in adduser, followed by a
                            // full reload of the list.
                            if (response != null && response.code() == 401) {
                                response.close()
                                SDUhelperclass.getnewuseraccesstoken("getusersindomain") { isDone, status ->
                                    if (isDone) {
                                        runOnUiThread {
                                            //reload with the new token on main thread
                                            getusersindomain()
                                        }
                                    } else {
                                        runOnUiThread {
                                            Toast.makeText(
                                                this@addusertogroup,
                                                status,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                }
                            } else {

                                //prepare json
                                val json =response?.body()?.string()
                                val gson = GsonBuilder().create()
                                try {
                                    //convert json string to arraylist
                                    val jObject = JSONObject(json)
                                    // Each top-level value is read as a string and parsed by Gson
                                    // into one mc_userindomain, and the keys are ignored. For
                                    // example, {"a":{...},"b":{...}} yields two entries.
                                    val iter: Iterator<String> = jObject.keys()
                                    while (iter.hasNext()) {
                                        val key = iter.next()
                                        val value = jObject.getString(key)

                                        // A value Gson cannot parse is skipped, so one bad entry
                                        // does not lose the others.
                                        try {
                                            val usersindomain =
                                                gson.fromJson(value, mc_userindomain::class.java)
                                            usersindomain_array.add(usersindomain)
                                        } catch (e: Exception) {}
                                    }

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }catch (ex: JSONException) {
                                    ex.printStackTrace()
                                }catch (f: NullPointerException) {
                                    f.printStackTrace()
                                }

                                // Runs whether parsing succeeded or not. After an unparsable or
                                // empty body, the table shows whatever the list holds, which may
                                // be nothing.
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        createtable()
                                    }
                                })
                            }
                        }//end onResponse
                        // Only hides the dialog, and the list stays as cleared at the start.
                        override fun onFailure(call: Call?, e: IOException?) {
                            //hide loading screen
                            hideloading()
                        }
                    })

            }
        }
    }

    /**
     * Each call builds a new adapter over usersindomain_array, replacing any earlier one, and sets
     * a vertical LinearLayoutManager that is not reversed.
     */
    fun createtable(){
        //set up table:
        //Initializing the RecyclerView
        val recyclerView = findViewById (R.id.addusertogroup_recyclerView) as RecyclerView
        val adapter = addusertogroupAdapter(usersindomain_array)
        recyclerView.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(
            this, // CONTEXT
            LinearLayoutManager.VERTICAL, // ORIENTATION
            false // Reverse Layout
        )

        // Now set the layout manager
        findViewById<RecyclerView>(R.id.addusertogroup_recyclerView).layoutManager = linearLayoutManager
    }

    /**
     * Creates a new dialog that cannot be cancelled on every call, so back cannot dismiss it while
     * a request runs. progressDialog keeps only the latest one.
     */
    fun showloading() {
        //show loading animation
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    /**
     * Dismisses the dialog progressDialog currently points to, and does nothing if none has been
     * shown.
     */
    fun hideloading() {
        //hide loading animation:
        progressDialog?.dismiss()
    }

}
