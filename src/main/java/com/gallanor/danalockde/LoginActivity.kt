/*
 * Runs the login screen, which signs in with a username and password, asks the server to reset a
 * password, and handles accounts already saved on the device. onCreate checks for an app URL that
 * carries credentials and checks the saved preferences, then goes to MainActivity, shows the login
 * screen or logs in straight away. login and loginfromsms both request a token from the server
 * with the credentials in the Authorization header. On success they encrypt the password and token
 * and store them with the plain username, then hand over to MainActivity. Network callbacks run
 * off the UI thread, so every UI change goes through runOnUiThread, and each request is wrapped in
 * showloading/hideloading.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.prirevel.ekey.User

import java.io.IOException
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Holds only the latest dialog created by showloading, so hideloading can dismiss it when a
     * request finishes.
     */
    private var progressDialog: Dialog? = null

    /**
     * Static credentials checked in onStart; when both are non-empty, they trigger one automatic
     * login and are then cleared.
     */
    companion object {
        var newaccount_username = ""
        var newaccount_password = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val typeface = Typeface.createFromAsset(applicationContext.assets,"fonts/Maven-Pro-Light-300-Regular.ttf")
        btn_login.setTypeface(typeface)

        btn_login.setOnClickListener{
            login()
        }
        btn_newaccount.setOnClickListener{
            val intent = Intent(this, CreateAccountActivity::class.java)
            startActivity(intent)
        }
        // Asks for a username in a dialog and sends it to resetPassword only when OK is pressed;
        // Cancel just closes the dialog.
        btn_passwordreset.setOnClickListener{
            //request password reset
            var alert = AlertDialog.Builder(this,R.style.CustomAlertDialog).create()
            alert.setTitle(resources.getString(R.string.forgotpassword))
            alert.setMessage(resources.getString(R.string.resetpassword_body))

            val input = EditText(this)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            input.layoutParams = layoutParams
            input.setSingleLine(true)
            input.hint = resources.getString(R.string.resetpassword_textfield)
            alert.setView(input)


            alert.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->
                        // Negative button clicked
                    })

            alert.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
                    DialogInterface.OnClickListener { dialog, which ->
                        // Positive button clicked
                        resetPassword(input.text.toString())
                    })
            alert.show()
        }

        //Handle URL scheme
        var myusername = ""
        var mypassword = ""
        val intenturlscheme = intent
        val appDataUrl = intenturlscheme.data

        if(appDataUrl != null && appDataUrl.scheme == resources.getString(R.string.appurlscheme)) {
            //you came from the SMS to this Activity
            val data = appDataUrl.toString()
            // The credentials follow "login/?" and are separated by "&%20", for example
            // "…login/?user&%20pass" gives "user" and "pass"; any parts after the second are
            // ignored, and a link without both parts leaves the values empty.
            val urlarray = data.split("login/?")
            if (urlarray.size >= 2) {
                val configarray = urlarray[1].split("&%20")
                if (configarray.size >= 2) {
                    myusername = configarray[0]
                    mypassword = configarray[1]

                }
            }
        }

        //Check if user already logged in
        val mypref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // A saved username and a saved password must both be non-empty to count as logged in; a
        // saved username without a password falls through and leaves the login screen showing.
        val username = mypref.getString("com.gallanor.danalockde.userusername","")
        if(username.count() > 0) {
            val password = mypref.getString("com.gallanor.danalockde.userpassword","")
            if (password.count() > 0) {
                // Already logged in and not opened from a link: skip the login screen and close it
                // so Back does not return here.
                if (myusername == "") {
                    //if user hasnt called the Activity from SMS continue with startscreen
                    val intent = Intent(this, MainActivity::class.java)
                    this.startActivity(intent)
                    finish()
                } else {
                    //User called the Activity from SMS with -> user and password are saved in preferences
                    if (mypassword == "") {

                    } else {
                        //User came from SMS and user and password are saved in perferences.
                        // Show error wrong configuration
                        var alert = AlertDialog.Builder(this,R.style.CustomAlertDialog).create()
                        alert.setTitle(resources.getString(R.string.attention))
                        alert.setMessage(resources.getString(R.string.alreadyloggedin))
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
                                DialogInterface.OnClickListener { dialog, which ->
                                    // Positive button clicked
                                    val intent = Intent(this, MainActivity::class.java)
                                    this.startActivity(intent)
                                    finish()

                                })
                        alert.show()

                    }
                }
            }
        } else {
            //user not logged in and came from SMS
            if (myusername != "" && mypassword != "") {
                //continue with login
                loginfromsms(myusername,mypassword)
            } else {
                //proceed login screen
            }
        }

    }

    /**
     * onStart runs after onCreate and again whenever the activity becomes visible, so clearing the
     * fields right after the call keeps the same credentials from being sent twice.
     */
    override fun onStart() {
        super.onStart()
        if(newaccount_username != "" && newaccount_password != "") {
           loginfromsms(newaccount_username, newaccount_password)
            newaccount_username = ""
            newaccount_password = ""
        }
    }

    /**
     * Each call makes a new dialog and replaces the field, so a second call before hideloading
     * leaves the earlier dialog out of reach. It cannot be cancelled, so it stays up until the
     * request callback dismisses it.
     */
    fun showloading(){
        progressDialog = Dialog(this, R.style.progress_dialog);
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }
    fun hideloading() {
        progressDialog?.dismiss()
    }

    /**
     * Reads the text fields and removes every whitespace character from both, so "my user " is
     * sent as "myuser". The request itself is sent asynchronously.
     */
    fun login() {
        var username = tf_username.text.toString()
        var password = tf_password.text.toString()
        username = username.replace("\\s".toRegex(), "")
        password = password.replace("\\s".toRegex(), "")
        //create JSON Object for POST
        val JSONBody: MutableMap<String, String> = mutableMapOf(
                "grant_type" to "client_credentials")

        val JSONObject = JSONObject(JSONBody)

        //prepare the requestBody:
        val requestBody = RequestBody.create((MediaType.parse("application/json; charset=utf-8")), JSONObject.toString())
        val url = danaserver + "/oauth/v2/user/token"

        val client = OkHttpClient()
        val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Authorization", myBase64encoder.getAuthenticationToken(username, password))
                .build()

        this.showloading()
        // enqueue returns at once and OkHttp calls back on a worker thread, so UI work inside the
        // callbacks has to be posted with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                this@LoginActivity.runOnUiThread(Runnable {
                    hideloading()
                    Toast.makeText(this@LoginActivity, "ERROR " + e, Toast.LENGTH_SHORT).show()
                })
            }

            override fun onResponse(call: Call?, response: Response?) {

                // The body is read here on the worker thread because string() reads the network
                // stream, which should not happen on the UI thread. The result is null if there is
                // no response or body.
                val responseBody = response?.body()?.string()

                // The loading dialog is closed for every response code before the status is
                // checked.
                this@LoginActivity.runOnUiThread(Runnable {
                    hideloading()
                })

                // 401 means the server rejected the credentials; 200 carries the token; any other
                // code, or a null response, only shows a toast with the code.
                if (response != null && response.code() == 401) {
                    this@LoginActivity.runOnUiThread(Runnable {
                        //Error Alert
                        val alert = AlertDialog.Builder(this@LoginActivity, R.style.CustomAlertDialog).create()
                        alert.setTitle(resources.getString(R.string.attention))
                        alert.setMessage(resources.getString(R.string.nouserorpassword))
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
                                DialogInterface.OnClickListener { dialog, which ->
                                    // Positive button clicked

                                })
                        alert.show()

                    })

                } else if (response != null && response.code() == 200) {
                    this@LoginActivity.runOnUiThread(Runnable {
                        // The input fields are cleared before the token is checked, so a 200
                        // without a usable token also empties them.
                        tf_username.text.clear()
                        tf_password.text.clear()
                        var token = ""
                        try {
                            val JSonAnswer = JSONObject(responseBody)
                            // Takes the value of the "access_token" key as a string; a body that
                            // is not JSON, or a null body, ends up in the catch blocks and leaves
                            // token empty.
                            val iterator = JSonAnswer.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()
                                when (key) {
                                    "access_token" -> token = JSonAnswer.get(key).toString()
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (a: JSONException) {
                            a.printStackTrace()
                        } catch (b: NullPointerException) {
                            b.printStackTrace()
                        }
                        // An empty token stops here: nothing is saved and the user stays on the
                        // login screen.
                        if (token == "") {
                            Toast.makeText(this@LoginActivity, "ERROR token empty", Toast.LENGTH_SHORT).show()
                            return@Runnable
                        } else {
                        //Save token to local storage
                        User.saveAuthenticationToken(this@LoginActivity,token)

                        //encrypt username/password
                        val keytemp = resources.getString(R.string.dana_blue)
                        val keyreversed = keytemp.reversed().toString().removeRange(0,5)
                        val keyend = keyreversed.removeRange(0,5)
                        val keystart = keyreversed.removeRange(5,keyreversed.length)
                        val mykeys = AesCbcWithIntegrity.keys("LnzPr" + keystart.reversed().toString() + keyend)
                        // The password and token are stored as the string form of the library's
                        // ciphertext objects; the username is stored unencrypted.
                        val encryptedmsg = AesCbcWithIntegrity.encrypt(password,mykeys).toString()
                        val encryptedtoken = AesCbcWithIntegrity.encrypt(token,mykeys).toString()

                        val mypref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                        val editor = mypref.edit()
                        editor.putString("com.gallanor.danalockde.userusername",username)
                        editor.putString("com.gallanor.danalockde.userpassword",encryptedmsg)
                        editor.putString("com.gallanor.danalockde.usertoken",encryptedtoken)
                        // commit writes to disk synchronously on the UI thread, so the three
                        // values are saved before MainActivity is started.
                        editor.commit()

                        // finish removes the login screen from the back stack once the account is
                        // saved.
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            this@LoginActivity.startActivity(intent)
                        finish()
                        }

                    })
                } else {
                    this@LoginActivity.runOnUiThread(Runnable {
                        Toast.makeText(this@LoginActivity, "ERROR " + response?.code(), Toast.LENGTH_SHORT).show()
                    })
                }
            }

        })

    }
    /**
     * Sends an empty JSON object ("{}") as the POST body; the account is named only in the URL
     * path.
     */
    fun resetPassword(username: String) {
        //create JSON Object for POST
        val JSONBody: MutableMap<String, String> = mutableMapOf()

        val JSONObject = JSONObject(JSONBody)

        //prepare the requestBody:
        val requestBody = RequestBody.create((MediaType.parse("application/json; charset=utf-8")), JSONObject.toString())

        var mystrbuf = username
        mystrbuf = mystrbuf.replace("\\s".toRegex(), "")
        // Whitespace is removed first, and URL encoding then makes the name safe as a path
        // segment, for example "a@b" becomes "a%40b".
        val usernameEnc = URLEncoder.encode(mystrbuf,"UTF-8")
        val url = danaserver + "/ekey/v3/users/" + usernameEnc +"/password"
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()


        this@LoginActivity.showloading()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                this@LoginActivity.runOnUiThread(Runnable {
                    this@LoginActivity.hideloading()
                    Toast.makeText(this@LoginActivity, "ERROR " + e, Toast.LENGTH_SHORT).show()
                })

            }
            // The response body is never read; only the status code decides which message appears.
            override fun onResponse(call: Call?, response: Response?) {
                //End Loading Loading Alert
                this@LoginActivity.runOnUiThread(Runnable {
                    this@LoginActivity.hideloading()
                })
                // Both 200 and 204 count as success and show the same confirmation text.
                if (response != null && response.code() == 200) {
                    this@LoginActivity.runOnUiThread(Runnable {
                        Toast.makeText(this@LoginActivity, resources.getString(R.string.resetpassword_ok) , Toast.LENGTH_SHORT).show()
                    })

                } else if (response != null && response.code() == 204) {
                    this@LoginActivity.runOnUiThread(Runnable {
                        Toast.makeText(this@LoginActivity, resources.getString(R.string.resetpassword_ok) , Toast.LENGTH_SHORT).show()
                    })

                }
                else {
                    // Any other code, or a null response, shows "Error" plus the code, which
                    // prints as "null" when there is no response.
                    this@LoginActivity.runOnUiThread(Runnable {
                        Toast.makeText(this@LoginActivity, "Error " + response?.code(), Toast.LENGTH_SHORT).show()
                    })
                }
            }

        })

    }
    /**
     * Does the same token request and storage as login, but takes its credentials from the
     * parameters without removing whitespace. The caller is onCreate with values from an app link
     * or onStart with the companion values, and both are used as given.
     */
    fun loginfromsms(myusername:String,mypassword:String) {
        //create JSON Object for POST
        val JSONBody: MutableMap<String, String> = mutableMapOf(
                "grant_type" to "client_credentials")

        val JSONObject = JSONObject(JSONBody)

        //prepare the requestBody:
        val requestBody = RequestBody.create((MediaType.parse("application/json; charset=utf-8")), JSONObject.toString())
        val url = danaserver + "/oauth/v2/user/token"

        val client = OkHttpClient()
        val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Authorization", myBase64encoder.getAuthenticationToken(myusername, mypassword))
                .build()

        //Loading Alert
        this@LoginActivity.showloading()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                this@LoginActivity.runOnUiThread(Runnable {
                    hideloading()
                    Toast.makeText(this@LoginActivity, "ERROR " + e, Toast.LENGTH_SHORT).show()
                })
            }

            override fun onResponse(call: Call?, response: Response?) {
                //End Loading Loading Alert
                val responseBody = response?.body()?.string()

                this@LoginActivity.runOnUiThread(Runnable {
                    hideloading()
                })

                // The response handling matches login: 401 shows the bad-credentials alert, 200
                // saves the token, and anything else shows a toast with the code.
                if (response != null && response.code() == 401) {
                    this@LoginActivity.runOnUiThread(Runnable {
                        //Error Alert
                        val alert = AlertDialog.Builder(this@LoginActivity, R.style.CustomAlertDialog).create()
                        alert.setTitle(resources.getString(R.string.attention))
                        alert.setMessage(resources.getString(R.string.nouserorpassword))
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.ok),
                                DialogInterface.OnClickListener { dialog, which ->
                                    // Positive button clicked

                                })
                        alert.show()

                    })

                } else if (response != null && response.code() == 200) {
                    this@LoginActivity.runOnUiThread(Runnable {
                        // The text fields are cleared here too, even though these credentials did
                        // not come from them.
                        tf_username.text.clear()
                        tf_password.text.clear()
                        var token = ""
                        try {
                            val JSonAnswer = JSONObject(responseBody)
                            val iterator = JSonAnswer.keys()
                            while (iterator.hasNext()) {
                                val key = iterator.next()
                                when (key) {
                                    "access_token" -> token = JSonAnswer.get(key).toString()
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (a: JSONException) {
                            a.printStackTrace()
                        } catch (b: NullPointerException) {
                            b.printStackTrace()
                        }
                        // Without an access_token nothing is stored, so the next start finds no
                        // saved account and shows the login screen again.
                        if (token == "") {
                            Toast.makeText(this@LoginActivity, "ERROR token empty", Toast.LENGTH_SHORT).show()
                            return@Runnable
                        } else {
                            //Save token to local storage
                            User.saveAuthenticationToken(this@LoginActivity,token)

                            //encrypt username/password
                            val keytemp = resources.getString(R.string.dana_blue)
                            val keyreversed = keytemp.reversed().toString().removeRange(0,5)
                            val keyend = keyreversed.removeRange(0,5)
                            val keystart = keyreversed.removeRange(5,keyreversed.length)
                            val mykeys = AesCbcWithIntegrity.keys("LnzPr" + keystart.reversed().toString() + keyend)
                            val encryptedmsg = AesCbcWithIntegrity.encrypt(mypassword,mykeys).toString()
                            val encryptedtoken = AesCbcWithIntegrity.encrypt(token,mykeys).toString()

                            val mypref = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            val editor = mypref.edit()
                            // The username saved here is the parameter exactly as given, so the
                            // check in onCreate on the next launch sees this value.
                            editor.putString("com.gallanor.danalockde.userusername",myusername)
                            editor.putString("com.gallanor.danalockde.userpassword",encryptedmsg)
                            editor.putString("com.gallanor.danalockde.usertoken",encryptedtoken)
                            editor.commit()

                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            this@LoginActivity.startActivity(intent)
                            finish()
                        }

                    })
                } else {
                    this@LoginActivity.runOnUiThread(Runnable {
                        Toast.makeText(this@LoginActivity, "ERROR " + response?.code(), Toast.LENGTH_SHORT).show()
                    })
                }
            }

        })

    }

}
