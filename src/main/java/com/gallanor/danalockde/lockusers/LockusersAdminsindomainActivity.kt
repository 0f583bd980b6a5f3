/*
 * Shows a list of the users in the domain whose role is "AL", fetched from the server. onCreate
 * calls getusersindomain, which decrypts the stored user token and sends an authorised GET. The
 * response is parsed into usersindomain_array and then shown by createtable on the UI thread. A
 * 401 reply triggers getnewuseraccesstoken and then a repeat of the whole request. showloading and
 * hideloading share progressDialog around the network call.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LockusersAdminsindomainActivity : AppCompatActivity() {
    private var progressDialog: Dialog? = null
    /**
     * Holds only entries whose role is "AL". It is filled from the network callback and handed to
     * the adapter by reference. Nothing here ever clears it.
     */
    var usersindomain_array = ArrayList<mc_userindomain>() //array from server request

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersguestsindomain)

        if ("gerdalock" != "gerdalock") {
            val context = applicationContext
            val font_maven_pro_light = Typeface.createFromAsset(
                context.assets,
                "fonts/Maven-Pro-Light-200-Regular.ttf"
            )
            val lockusers_adminindomain_header = findViewById<View>(R.id.lockusers_guestsindomain_header) as TextView
            lockusers_adminindomain_header.typeface = font_maven_pro_light
        }

        // If the stored user name or token is empty, getusersindomain returns at once. No spinner
        // is shown and createtable is never called, so the list stays empty.
        getusersindomain() //get userarray from server

        findViewById<ImageButton>(R.id.btn_back_lockusers_guestsindomain).setOnClickListener { finish() }
    }

    fun getusersindomain(){
        val sharedPref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val user = sharedPref.getString("com.gallanor.danalockde.userusername", "")
        if (!(user!!.isNotEmpty())) {
            return
        }

        val token = sharedPref.getString("com.gallanor.danalockde.usertoken","")
        if(token!!.isNotEmpty()) {
            //derive the key for the user token
            val keytemp = resources.getString(R.string.dana_blue)
            // The decryption key is built by rearranging the resource string. The reversed string
            // loses its first five characters, and then those remaining characters are split into
            // a start part and an end part. Both parts follow a fixed prefix and go to
            // AesCbcWithIntegrity.keys.
            val reversedkey = keytemp.reversed().removeRange(0, 5)
            val keyend = reversedkey.removeRange(0, 5)
            val keystart = reversedkey.removeRange(5, reversedkey.length).reversed()
            val keys = AesCbcWithIntegrity.keys("LnzPr$keystart$keyend")

            //decrypt user token
            val cipherTex = AesCbcWithIntegrity.CipherTextIvMac(token)
            val decryptedPlaintext: String = AesCbcWithIntegrity.decryptString(cipherTex, keys)

            val url = "$danaserver/ekey/v2/users"
            val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url).get().addHeader("Authorization", "Bearer " + decryptedPlaintext).build()
                showloading()

                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        runOnUiThread { hideloading() }
                        // On 401, a token refresh is requested. If its callback reports success,
                        // getusersindomain runs again from the start and rereads the token from
                        // preferences. Otherwise the error is shown as a toast.
                        if (response?.code() == 401){
                            response?.close()
                            SDUhelperclass.getnewuseraccesstoken("getusersindomain") { success, error ->

                                runOnUiThread{
                                    if (success == true){
                                        getusersindomain()
                                    }else{
                                        Toast.makeText(
                                            this@LockusersAdminsindomainActivity,
                                            error.toString(),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        } else if (response?.isSuccessful != true) {
                            response?.close()
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersAdminsindomainActivity,
                                    "Error " + response?.code(),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }else {
                            val body = response?.body()?.string()
                            val gson = GsonBuilder().create()

                            try {
                                // The body is expected to be one JSON object whose values are each
                                // one user. Each value is read back as a string and mapped by Gson
                                // to mc_userindomain.
                                val json_obj = JSONObject(body)
                                json_obj.keys().forEach {

                                    val string_obj = json_obj.getString(it.toString())
                                    try {
                                        val foo = gson.fromJson(string_obj, mc_userindomain::class.java)
                                        // Entries that fail to map are dropped silently by the
                                        // empty catch below. Entries whose role is not "AL" are
                                        // skipped, so one bad entry does not stop the rest.
                                        if (foo.role.equals("AL")) {
                                            usersindomain_array.add(foo) //add response to array
                                        }
                                    } catch (e: Exception) {

                                    }
                                }

                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                            // This runs even after a parse error, so the list shows whatever was
                            // collected before the failure.
                            runOnUiThread { createtable() }
                        }
                    }
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(
                                this@LockusersAdminsindomainActivity,
                                e.toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
        }
    }

    fun createtable(){


        // The adapter gets the activity's own list rather than a copy. The vertical layout manager
        // is then attached to the same RecyclerView.
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).adapter = LockusersGuestsindomainAdapter(usersindomain_array)

        ////////////// Items Rowlayout ////////////////////
        val llm = LinearLayoutManager(this@LockusersAdminsindomainActivity,
            LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView).layoutManager = llm
    }

    /**
     * Method to show the dialog on screen when processing a request
     */
    fun showloading() {
        // Each call creates a new dialog and overwrites the field. hideloading then dismisses only
        // the most recent one. setCancelable(false) keeps the back button from closing it while
        // the request runs.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    /**
     * Method to dismiss the progress dialogue
     */
    fun hideloading() {
        progressDialog?.dismiss()
    }
}
