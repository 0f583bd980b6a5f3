/*
 * Fetches the server's groups list with a decrypted bearer token, keeps only entries whose type is
 * "users", and shows them in a vertical list. onCreate starts getusersindomain, which reads the
 * stored username and encrypted token from "myprefs", derives a key from a resource string,
 * decrypts the token and enqueues a GET request. OkHttp runs the callback off the main thread, so
 * hiding the dialog, building the table and showing toasts are posted with runOnUiThread. A 401
 * triggers a token refresh and a full rerun, any other error status shows a toast, and a success
 * parses the body and calls createtable. showloading and hideloading share progressDialog.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.mc_userindomain
import java.io.IOException
import kotlinx.android.synthetic.main.activity_lockusersguestsindomain.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class LockusersGroupsindomainActivity : AppCompatActivity() {

    /**
     * Filled from the network callback and then handed to the adapter by createtable; nothing here
     * clears it, so each successful fetch appends to what earlier fetches added.
     */
    var usersindomain_array: ArrayList<mc_userindomain> = ArrayList()
    /**
     * Kept so hideloading can dismiss the dialog that showloading created; each showloading call
     * replaces the reference.
     */
    private var progressDialog : Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lockusersguestsindomain)

        //Custom header font, not used in the gerdalock build
        if ("gerdalock" != "gerdalock") {
            val typeface = Typeface.createFromAsset(applicationContext.assets,
                    "fonts/Maven-Pro-Light-200-Regular.ttf")
            lockusers_guestsindomain_header.typeface = typeface
        }

        // The list is built only after the response arrives, so the recycler view has no adapter
        // until then.
        getusersindomain()

        btn_back_lockusers_guestsindomain.setOnClickListener {
            finish()
        }

    }


    /**
     * Does nothing, and shows no dialog, when either the stored username or the stored token is
     * empty.
     */
    fun getusersindomain() {

        //Get SharedPreferences
        val settings: SharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tempusername = settings.getString("com.gallanor.danalockde.userusername", "")

        if (tempusername.isNotEmpty()) {

            val encryptedusertoken = settings.getString("com.gallanor.danalockde.usertoken", "")

            if (encryptedusertoken.isNotEmpty()) {

                //1. Reverse localized danablue string
                val danabluereversed = resources.getString(R.string.dana_blue).reversed()
                //2. Remove the first 5 characters
                val danabluereversed_removedstart = danabluereversed.removeRange(0,5)
                //3. Split into the next 5 characters and the rest
                val danabluereversed_rest = danabluereversed_removedstart.removeRange(0,5)
                // removeRange(5, length) keeps only the first five characters; the string must
                // have at least ten characters or removeRange throws. With a placeholder
                // "abcdefghijklmno": reversed "onmlkjihgfedcba", trimmed "jihgfedcba", first five
                // "jihgf", rest "edcba", so the result is "LnzPr" + "fghij" + "edcba".
                val danabluereversed_firstfive = danabluereversed_removedstart.removeRange(5, danabluereversed_removedstart.length)
                //4. Reverse the 5 characters again for final thesuperdanapassword
                val thesuperdanapassword = "LnzPr" + danabluereversed_firstfive.reversed() + danabluereversed_rest
                //5. Generate superdanainternaltokenkey
                val superdanainternaltokenkey = AesCbcWithIntegrity.keys(thesuperdanapassword)

                //Now use that key to decrypt the token itself
                val cipherTextIvMacToken = AesCbcWithIntegrity.CipherTextIvMac(encryptedusertoken)
                // The stored text is parsed as a cipher text, IV and MAC triple, decrypted with
                // the derived key, and the result is placed unchanged into the Authorization
                // header.
                val usertoken : String? = AesCbcWithIntegrity.decryptString(cipherTextIvMacToken,superdanainternaltokenkey)

                //Generate the call
                val urlbuilt = danaserver + "/ekey/v2/groups"
                val client = OkHttpClient()
                val request = Request.Builder()
                        .url(urlbuilt)
                        .get()
                        .addHeader("Authorization","Bearer "+usertoken)
                        .build()

                //Make the call
                showloading()
                // The callback runs on an OkHttp worker thread, which is why UI work inside it is
                // wrapped in runOnUiThread.
                client.newCall(request).enqueue(object: Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        // Runs before the status is checked, so every response path clears the
                        // dialog.
                        runOnUiThread {hideloading()}

                        // On a successful refresh the whole method runs again, re-reading the
                        // token from preferences and deriving the key anew; on failure the error
                        // text is shown as a toast.
                        if (response?.code() == 401) {
                            response?.body()?.close()
                            //Generate a new usertoken
                            SDUhelperclass.getnewuseraccesstoken("getusersindomain") { success, error ->
                                runOnUiThread {
                                    if (success) {
                                        getusersindomain()
                                    } else {
                                        Toast.makeText(this@LockusersGroupsindomainActivity, "$error", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        } else if (response?.isSuccessful != true) {
                            response?.close()
                            runOnUiThread {
                                Toast.makeText(
                                    this@LockusersGroupsindomainActivity,
                                    "Error " + response?.code(),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            val theresult = response?.body()?.string()

                            var fauxreturnjson = GsonBuilder().create()

                            // The outer catches let a missing or malformed body fall through to
                            // createtable with whatever entries were already collected.
                            try {
                                // Each top-level value is turned into its JSON text and parsed by
                                // Gson on its own. For
                                // {"a":{"type":"users"},"b":{"type":"groups"}} only "a" is kept,
                                // and any entry that fails to parse is skipped by the inner catch.
                                val theResultParsed = JSONObject(theresult)
                                theResultParsed.keys().forEach {
                                    val tempstring = theResultParsed.getString(it)

                                    try {
                                        val temp  = fauxreturnjson.fromJson(tempstring, mc_userindomain::class.java!!)
                                        if (temp.type == "users") {
                                            usersindomain_array.add(temp)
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

                            runOnUiThread {
                                // Runs even after a parsing error, so the list may appear empty.
                                createtable()
                            }
                        }
                    }

                    override fun onFailure(call: Call?, e: IOException?) {
                        // A network failure hides the dialog and shows the error as a toast; no
                        // table is built.
                        runOnUiThread {
                            hideloading()
                            Toast.makeText(
                                this@LockusersGroupsindomainActivity,
                                e.toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                })
            }
        }
    }


    fun createtable() {
        // The adapter holds the same list object rather than a snapshot of it.
        lockusers_guestsindomain_recyclerView.adapter = LockusersGroupsindomainAdapter(usersindomain_array)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        lockusers_guestsindomain_recyclerView.layoutManager = layoutManager
    }

    fun showloading() {
        // The dialog cannot be cancelled, so it stays until hideloading dismisses it.
        progressDialog = Dialog(this@LockusersGroupsindomainActivity, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    fun hideloading() {
        progressDialog?.dismiss()
    }

}
