/*
 * Shows the signed-in user's groups of type "users" in a list, and lets the user create, rename or
 * delete them through the server's /ekey/v2/groups endpoint. Every server call follows the same
 * path: read the stored username and encrypted token from "myprefs", decrypt the token, send an
 * authorized OkHttp request asynchronously, and on HTTP 401 ask SDUhelperclass for a new token and
 * repeat the call. After a create or delete, and on every onStart, getusergroups refills
 * groupsindomain_array and createtable rebinds the RecyclerView. Edit and delete requests arrive
 * from the list as local broadcasts, so the receivers stay registered from onCreate to onDestroy.
 */
package com.gallanor.danalockde.useraccount

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ug_groupsindomain

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The network callbacks in this activity run on OkHttp threads. They switch to the UI thread with
 * runOnUiThread before touching views, toasts or dialogs.
 */
class usergroups : AppCompatActivity() {

    /**
     * Holds only the most recently shown loading dialog. showloading replaces it and hideloading
     * dismisses whatever it points to; null means none has been shown yet.
     */
    private var progressDialog: Dialog? = null

    /**
     * Only entries whose type is "users" are kept, and each getusergroups result replaces the
     * contents on the UI thread.
     */
    var groupsindomain_array = ArrayList<ug_groupsindomain>() //Filled by getusergroups(). Fed into recyclerview


    /**
     * Sets up the back and add buttons and registers the two local receivers. The group list is
     * loaded in onStart, not here.
     */
    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usergroups)


        if("gerdalock" == "gerdalock") //Replace for a different font
        {

        }
        else
        {
            //Set the custom front-header
            val typefacenormal = Typeface.createFromAsset(applicationContext!!.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")//custom fonts
            val usergroups_header = findViewById<TextView>(R.id.usergroups_header) as TextView
            usergroups_header!!.typeface = typefacenormal
        }

        //Go back
        val btn_back_usergroups = findViewById(R.id.btn_back_usergroups) as ImageButton
        btn_back_usergroups.setOnClickListener(View.OnClickListener {
            finish()
        })

        //Create alert when creating new user group
        val btn_add_usergroups = findViewById(R.id.btn_add_usergroups) as Button
        // Opens a dialog with a single-line text field. The name is sent only when OK is pressed;
        // Cancel just closes the dialog without a request.
        btn_add_usergroups.setOnClickListener(View.OnClickListener {

            var alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).create()
            alertDialog.setTitle(getResources().getString(R.string.createusergroup));
            alertDialog.setMessage(getResources().getString(R.string.createusergrouplong))
            val userinput = EditText(this)
            userinput.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT))
            userinput.setSingleLine(true)
            userinput.hint = getResources().getString(R.string.createusergroupname)
            alertDialog.setView(userinput)
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, which -> })

            // The text is passed exactly as typed, including an empty string, because creategroup
            // does not check the name itself.
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, which ->
                  creategroup(userinput.getText().toString())
                })
            alertDialog.show()
        })

        // Both receivers listen through LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them. These action strings must match the ones the sender uses.
        LocalBroadcastManager.getInstance(this).registerReceiver(USERGROUPS_DELETE_GROUP, IntentFilter("USERGROUPS_DELETE_GROUP"))
        LocalBroadcastManager.getInstance(this).registerReceiver(USERGROUPS_EDIT_GROUP, IntentFilter("USERGROUPS_EDIT_GROUP"))
    }
    /////


    //Unregister the edit/delete receivers
    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onCreate. Without it the manager would keep holding
        // receivers that refer to this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(USERGROUPS_DELETE_GROUP)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(USERGROUPS_EDIT_GROUP)
    }
    /////

    //Populate the recyclerview with all current groups for user
    override fun onStart() {
        super.onStart()
        // Because this runs on every onStart, coming back from editusergroup or from the
        // background reloads the list from the server.
        getusergroups() //populate the recyclerview with all current groups for user
    }
    /////

    //Receive edit/delete requests from the recyclerview
    val USERGROUPS_EDIT_GROUP = object : BroadcastReceiver() {
        // The group name comes in the "value" extra. If the extra is missing, toString on the null
        // value gives the text "null", which is then passed on as the name.
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")

            if(intent?.action == "USERGROUPS_EDIT_GROUP")
            {
                editgroup(value.toString())
            }
        }
    }

    /**
     * Follows the same pattern as the edit receiver, but hands the name to deletegroup, which
     * sends the DELETE at once with no confirmation dialog.
     */
    val USERGROUPS_DELETE_GROUP = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            val value = intent?.getStringExtra("value")

            if(intent?.action == "USERGROUPS_DELETE_GROUP")
            {
                deletegroup(value.toString())
            }
        }
    }
    /////

    //Edit group name
    fun editgroup(grouptoedit:String){

        // The rename itself happens in editusergroup. This only passes the current name as the
        // "GROUPNAME" extra, and the list refreshes through onStart when that activity closes.
        val myIntent = Intent(this, editusergroup::class.java)
            myIntent.putExtra("GROUPNAME", grouptoedit)
        startActivity(myIntent)
    }

    //Create group name
    fun creategroup(grouptocreate:String){

        // If no username or no stored token is saved, the method does nothing, not even showing a
        // message. The same two checks guard deletegroup and getusergroups.
        var myprefs = this.getSharedPreferences("myprefs",0)
        val usr_username = myprefs.getString("com.gallanor.danalockde.userusername", "")
        if(usr_username.length > 0) {
            val token_encrypt = myprefs.getString("com.gallanor.danalockde.usertoken", "")
            if (token_encrypt.length > 0) {
                // Builds the key passphrase from the dana_blue resource: reverse it, drop the
                // first five characters, then split the rest into its first five characters
                // (dana_open) and the remainder (dana_close). The result is a fixed prefix, then
                // dana_open reversed back, then dana_close. For a 14-character resource, dana_mid
                // has 9 characters, dana_open 5 and dana_close 4. removeRange throws if the
                // resource has fewer than 10 characters.
                val lol = this.resources.getString(R.string.dana_blue)
                val dana_mid = lol.reversed().removeRange(0,5)
                val dana_close = dana_mid.removeRange(0,5)
                val dana_open = dana_mid.removeRange(5,dana_mid.length)
                val keys = AesCbcWithIntegrity.keys("LnzPr" + dana_open.reversed() + dana_close)//generates encryption keys

                // The stored token is an AesCbcWithIntegrity ciphertext string. It decrypts only
                // with the same derived keys, and the plain result becomes the Bearer token below.
                val token_decrypt =
                    AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token_encrypt), keys)

                //Add data to JSON object and send to server
                val user_data = JSONObject(mapOf(
                    "type" to "users"
                ))

                //Construct server request
                val JSON = MediaType.parse("application/json; charset=utf-8")
                // The body always carries type "users", the same type getusergroups filters on, so
                // a group created here shows up in the reloaded list.
                val body = RequestBody.create(JSON, user_data.toString())
                // The group name goes into the URL path percent-encoded. A POST to this path
                // creates the group.
                val url ="${danaserver}/ekey/v2/groups/${URLEncoder.encode(grouptocreate, "UTF-8").replace("+", "%20")}"
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Authorization", "Bearer " + token_decrypt)
                    .build()

                // The dialog cannot be cancelled, so the user waits until onResponse or onFailure
                // calls hideloading.
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        val response_data = response?.body()?.string()
                        runOnUiThread{
                            hideloading()
                        } //runOnUiThread
                        // On 401, the helper is asked for a new token under the label
                        // "creategroup". If it succeeds, the whole method runs again from reading
                        // preferences; otherwise returnstatus is shown as a toast.
                        if (response?.code() == 401) { //renew the access token
                            SDUhelperclass.getnewuseraccesstoken("creategroup"){ beenrenwed,returnstatus ->
                                runOnUiThread {
                                    if (beenrenwed == true) {
                                        creategroup(grouptocreate)
                                    } else {
                                        Toast.makeText(this@usergroups, returnstatus, Toast.LENGTH_LONG).show()
                                    }}}} else {
                            //reload the group list
                            runOnUiThread{
                                // Any other status, success or error alike, just reloads the list
                                // and shows no message.
                                getusergroups()}} //runOnUiThread
                    }//onresponse
                    // On a network failure, only the loading dialog is removed. The list is not
                    // reloaded and no message is shown.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                        } //runOnUiThread
                    }})//onfailure
            }}}
    /////

    //Delete group
    fun deletegroup(grouptodelete:String){

        // Uses the same preference checks, key derivation and token decryption as creategroup. The
        // name from the delete broadcast becomes the last segment of the URL path.
        var myprefs = this.getSharedPreferences("myprefs",0)
        val usr_username = myprefs.getString("com.gallanor.danalockde.userusername", "")
        if(usr_username.length > 0) {
            val token_encrypt = myprefs.getString("com.gallanor.danalockde.usertoken", "")
            if (token_encrypt.length > 0) {
                val lol = this.resources.getString(R.string.dana_blue)
                val dana_mid = lol.reversed().removeRange(0,5)
                val dana_close = dana_mid.removeRange(0,5)
                val dana_open = dana_mid.removeRange(5,dana_mid.length)
                val keys = AesCbcWithIntegrity.keys("LnzPr" + dana_open.reversed() + dana_close)//generates encryption keys

                val token_decrypt =
                    AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token_encrypt), keys)

                //Construct server request.. VERY LONG TIMEOUT
                val url ="${danaserver}/ekey/v2/groups/${URLEncoder.encode(grouptodelete, "UTF-8").replace("+", "%20")}"
                // The 60-second read timeout gives the server more time to answer a delete than
                // OkHttp's 10-second default used by the other two calls.
                var client = OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS) //LONG READ TIMEOUT
                    .build()
                val request = Request.Builder()
                    .url(url)
                    .delete()
                    .addHeader("Authorization", "Bearer " + token_decrypt)
                    .build()

                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread{
                            hideloading()
                        } //runOnUiThread
                        response?.close()
                        // Handles 401 the same way as creategroup: deletegroup is retried with the
                        // same name once the helper reports a renewed token.
                        if (response?.code() == 401) { //renew the access token
                            SDUhelperclass.getnewuseraccesstoken("deletegroup"){ beenrenwed,returnstatus ->
                                runOnUiThread {
                                    if (beenrenwed == true) {
                                        deletegroup(grouptodelete)
                                    } else {
                                        Toast.makeText(this@usergroups, returnstatus, Toast.LENGTH_LONG).show()
                                    }}}} else {
                            //reload the group list
                            runOnUiThread{
                                getusergroups()
                            }
                        } //runOnUiThread
                    }//onresponse
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                        } //runOnUiThread
                    }})//onfailure
            }}}
    /////

    //Load all user groups from the server and show them in the recyclerview
    fun getusergroups(){

        // If these checks fail, createtable is not called, so the screen keeps its last adapter.
        var myprefs = this.getSharedPreferences("myprefs",0)
        val usr_username = myprefs.getString("com.gallanor.danalockde.userusername", "")
        if(usr_username.length > 0) {
            val token_encrypt = myprefs.getString("com.gallanor.danalockde.usertoken", "")
            if (token_encrypt.length > 0) {
                val lol = this.resources.getString(R.string.dana_blue)
                val dana_mid = lol.reversed().removeRange(0,5)
                val dana_close = dana_mid.removeRange(0,5)
                val dana_open = dana_mid.removeRange(5,dana_mid.length)
                val keys = AesCbcWithIntegrity.keys("LnzPr" + dana_open.reversed() + dana_close)//generates encryption keys

                val token_decrypt =
                    AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(token_encrypt), keys)

                //Construct server request
                val url ="${danaserver}/ekey/v2/groups"
                var client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer " + token_decrypt)
                    .build()

                // When a create or delete response leads here, its hideloading was posted to the
                // UI thread first, so the earlier dialog is dismissed before this one replaces the
                // reference.
                showloading()
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread{
                            hideloading()
                        } //runOnUiThread
                        // A retry after renewal starts getusergroups from the top, and its result
                        // replaces the list again.
                        if (response?.code() == 401) { //renew the access token
                            SDUhelperclass.getnewuseraccesstoken("getusergroups"){ beenrenwed,returnstatus ->
                                runOnUiThread {
                                    if (beenrenwed == true) {
                                        getusergroups()
                                    } else {
                                        Toast.makeText(this@usergroups, returnstatus, Toast.LENGTH_LONG).show()
                                    }}}} else {

                            ///// GETTING RESPONSE DATA
                            val response_data = response?.body()?.string()

                            //fill an object with the JSON fields
                            val gson = GsonBuilder().create()
                            val loaded = ArrayList<ug_groupsindomain>()
                            // Expects a JSON object whose values are each one group; key names are
                            // not checked. For example, three entries where one has another type
                            // and one fails to parse produce one list item.
                            try {
                                val jObject = JSONObject(response_data)
                                val keys: Iterator<String> = jObject.keys()
                                while (keys.hasNext()) {
                                    // getString returns a nested object as its JSON text, which
                                    // Gson then parses as a single group.
                                    val value = jObject.getString(
                                        keys.next()
                                    ) //one entry per group

                                    //Invalid groups are skipped
                                    try{
                                        // If Gson cannot map an entry, the empty catch below drops
                                        // it, and the loop moves on to the next key.
                                        val group_root = gson.fromJson( value, ug_groupsindomain::class.java)
                                        if(group_root.type == "users")
                                        {
                                            loaded.add(group_root)}
                                    } catch (se: Exception) {
                                    }//does not import invalid groups
                                }
                            } catch (e: IOException) {
                                // If the body is not a JSON object, parsing stops here and the
                                // list keeps whatever entries were added before the error, which
                                // is none when the top level fails.
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                            // createtable runs even after a parse error, so the screen always
                            // shows the list's current contents, even when it is empty.
                            this@usergroups.runOnUiThread {
                                groupsindomain_array.clear()
                                groupsindomain_array.addAll(loaded)
                                createtable()
                            }

                        }
                    }//onresponse
                    override fun onFailure(call: Call?, e: IOException?) {
                        // The list keeps its previous entries after a failure, and createtable is
                        // not called, so the screen is not redrawn.
                        hideloading()
                    }
                })//onfailure
            }}}
    /////

    ///// FEED THE RECYCLERVIEW FOR LIST

    fun createtable(){
        // Each call creates a new adapter over groupsindomain_array, which rebinds the view to the
        // list's current contents after every reload.
        findViewById<RecyclerView>(R.id.usergroups_recyclerView).apply {
            adapter = usergroupsAdapter(groupsindomain_array)}
        // The layout is vertical and not reversed, so groups appear in the order the JSON keys
        // were iterated.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.usergroups_recyclerView).layoutManager = linearLayoutManager
    }
    /////

    ///// PROGRESSBAR HANDLERS
    fun showloading() {
        // Each call builds a new dialog and overwrites the previous reference.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        // The transparent window background means only the content of the R.layout.dialog layout
        // is visible.
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading(){
        // Does nothing when no dialog has been shown yet, because progressDialog starts as null.
        progressDialog?.dismiss()
    }
    /////
}
