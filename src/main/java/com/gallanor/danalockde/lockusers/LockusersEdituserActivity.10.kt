/*
 * Sends watch-user and alias changes for a lock user to the server. Both request methods read the
 * stored username and encrypted token from the myprefs preferences and quietly do nothing if
 * either is empty. Otherwise they rebuild a key from a string resource, decrypt the token, and
 * post a JSON body asynchronously with OkHttp to firebaseserver plus an action name taken from the
 * screen's widgets. The watch-user path shows the progress dialog before enqueuing and passes this
 * activity to its callback.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import android.widget.Switch
import com.gallanor.danalockde.AesCbcWithIntegrity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.firebaseserver
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

// Watch-user, alias and progress-dialog handling of the lock users edit-user activity.
@Suppress("DEPRECATION")
class LockusersEdituserActivity : AppCompatActivity() {
    /**
     * Refers only to the dialog made by the latest showloading call, which is the one hideloading
     * dismisses.
     */
    private var progressDialog: Dialog? = null

    fun addorremovewatchuser(serial: String, name: String) {
        var tookmacminus5mac = ""
        var gotuseralias = ""
        val gotnotifyusertoast : Switch = findViewById(R.id.switch_LU_notifyme)
        // The switch state picks the action appended to firebaseserver: on gives watchuser, off
        // gives removewatchuser.
        var toastornottoast = if(gotnotifyusertoast.isChecked){
            "watchuser"
        }else{"removewatchuser"}

        val alias_value_cast : EditText = findViewById(R.id.btn_LU_alias_value)
        val getalias = alias_value_cast.text.toString()
        // An empty alias field falls back to the user's name, so usertowatchalias is never empty
        // unless name is.
        if(getalias != "") {
            gotuseralias = alias_value_cast.text.toString()
        }else{gotuseralias = name}

        val prefdatadetails = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tookuserusername = prefdatadetails.getString("com.gallanor.danalockde.userusername", "")
        // With no stored username, or no token below, nothing is sent and no dialog appears.
        if(tookuserusername!!.length > 0){
            val tookusertoken = prefdatadetails.getString("com.gallanor.danalockde.usertoken", "")
            if(tookusertoken!!.length > 0){
                // The resource must be at least ten characters long, or removeRange throws. For a
                // value ABCDEFGHIJKL, the reversed string is LKJIHGFEDCBA. Dropping five
                // characters gives GFEDCBA. Dropping five more gives BA. The first five are GFEDC,
                // which reversed are CDEFG. The key text is therefore the literal prefix, then
                // CDEFG, then BA.
                var tookmac = resources.getString(R.string.dana_blue)
                var tookreversedmac = tookmac.reversed()
                tookreversedmac = tookreversedmac.removeRange(0,5)
                tookmacminus5mac = tookreversedmac.removeRange(0,5)
                tookreversedmac = tookreversedmac.removeRange(5,tookreversedmac.length)
                val newkey = ("LnzPr" + tookreversedmac.reversed() + tookmacminus5mac)
                val cipherkey : AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(newkey)
                // The preference holds the token in encrypted form, and only the decrypted text
                // goes into the request.
                val cipherTextIvMac : AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(tookusertoken)
                val plainOldText4 : String = AesCbcWithIntegrity
                    .decryptString(
                        cipherTextIvMac, cipherkey
                    )

                // Both user names have dots sent as %2E and are uppercased, while the alias is
                // sent exactly as typed.
                val postdata = mapOf("lock" to serial, "usertowatch" to name.replace(".", "%2E").toUpperCase()!!, "username" to tookuserusername.replace(".", "%2E").toUpperCase()!! , "token" to plainOldText4, "usertowatchalias" to gotuseralias)
                val postdatain = org.json.JSONObject(postdata)
                val client = OkHttpClient()
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, postdatain.toString())
                val urlToSend: String =
                    (firebaseserver +
                            toastornottoast)
                val request = Request.Builder()
                    .url(urlToSend)
                    .post(body)
                    .build()
                // The dialog is shown before the call is enqueued, and the callback receives this
                // activity.
                showloading()
                client.newCall(request).enqueue(AddorremovewatchuserCallback(this))
            }
        }
    }
    fun storeorremovealias(name : String){
        var tookmacminus5mac = ""
        val gotuseralias = findViewById<EditText>(R.id.btn_LU_alias_value)
        // An empty alias field selects removealias; any other text selects storealias.
        val toooremoveornot = if(gotuseralias.text.toString()==""){
            "removealias"
        }else{"storealias"}
        val prefdatadetails = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val tookuserusername = prefdatadetails.getString("com.gallanor.danalockde.userusername", "")
        if(tookuserusername!!.length > 0){
            val tookusertoken = prefdatadetails.getString("com.gallanor.danalockde.usertoken", "")
            if(tookusertoken!!.length > 0){
                var tookmac = resources.getString(R.string.dana_blue)
                var tookreversedmac = tookmac.reversed()
                tookreversedmac = tookreversedmac.removeRange(0,5)
                tookmacminus5mac = tookreversedmac.removeRange(0,5)
                tookreversedmac = tookreversedmac.removeRange(5,tookreversedmac.length)
                val newkey = ("LnzPr" + tookreversedmac.reversed() + tookmacminus5mac)
                val cipherkey : AesCbcWithIntegrity.SecretKeys = AesCbcWithIntegrity.keys(newkey)
                val cipherTextIvMac : AesCbcWithIntegrity.CipherTextIvMac = AesCbcWithIntegrity.CipherTextIvMac(tookusertoken)
                val plainOldText4 : String = AesCbcWithIntegrity
                    .decryptString(
                        cipherTextIvMac, cipherkey
                    )

                // Unlike the watch-user request, userreal is dot-encoded but not uppercased.
                val postdata = mapOf("username" to tookuserusername.replace(".", "%2E").toUpperCase()!! , "token" to plainOldText4, "userreal" to name.replace(".", "%2E"), "useralias" to gotuseralias.text.toString())
                val postdatain = org.json.JSONObject(postdata)
                val client = OkHttpClient()
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val body = RequestBody.create(JSON, postdatain.toString())
                val urlToSend: String =
                    (firebaseserver +
                            toooremoveornot)
                val request = Request.Builder()
                    .url(urlToSend)
                    .post(body)
                    .build()
                // No progress dialog is shown for this request.
                client.newCall(request).enqueue(StoreorremovealiasCallback())
            }
        }
    }
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog!!.setContentView(R.layout.dialog)
        // The dialog cannot be cancelled by the user, so only hideloading removes it.
        progressDialog!!.setCancelable(false)
        progressDialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog!!.show()
    }

    fun hideloading(){
        // Does nothing if showloading was never called.
        progressDialog?.dismiss()
    }
}
