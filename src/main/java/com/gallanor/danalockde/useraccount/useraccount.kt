/*
 * Lets the signed-in user view, edit and delete their account on the server, and opens the screens
 * for users in the domain and user groups. Each server method follows the same path: it reads the
 * username and the encrypted token from the "myprefs" preferences, decrypts the token, sends a
 * request with that token as a Bearer header, and handles the answer on OkHttp's background
 * thread. UI work is posted back with runOnUiThread. A 401 answer asks SDUhelperclass for a new
 * access token and then calls the same method again. The progressDialog field is shared:
 * showloading sets it before each request and hideloading dismisses it when the answer arrives.
 */
package com.gallanor.danalockde.useraccount

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.tozny.crypto.android.AesCbcWithIntegrity
import com.tozny.crypto.android.AesCbcWithIntegrity.keys
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.serverresponsehelperclasses.ua_userinfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Activity behind activity_useraccount. The account is loaded as soon as the screen opens, and
 * every button action ends in one of the methods below.
 */
class useraccount : AppCompatActivity() {

    /**
     * Holds the most recent loading dialog. showloading replaces it each time and hideloading
     * dismisses it, so only the latest one can be closed.
     */
    private var progressDialog: Dialog? = null

    
    /**
     * Loads the account first, then wires the buttons. The result of getuseraccount arrives later,
     * on the UI thread, after the listeners are already in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_useraccount)

        if ("gerdalock" != "gerdalock") {
            // font type
            val typeface = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-200-Regular.ttf")
            val textview = findViewById<View>(R.id.useraccount_header) as TextView
            textview.typeface = typeface
        }


        // Fills the username label and the mail field from the server. Nothing is shown if no
        // username or token is stored.
        getuseraccount()

        // Closes this screen without saving anything.
        findViewById<ImageButton>(R.id.btn_back_useraccount).setOnClickListener {
            finish()
        }

        // Checks the form and, if it passes, sends either the new mail alone or the mail together
        // with a new password.
        findViewById<ImageButton>(R.id.btn_save_useraccount).setOnClickListener {
            save()
        }

        // Deletion needs a typed current password. Whether it matches the stored one is checked
        // inside delete_useraccount.
        findViewById<Button>(R.id.btn_delete_useraccount).setOnClickListener {
            var currentpass = findViewById<EditText>(R.id.tf_currentpassword_useraccount)
            // An empty field stops here with a hint, and no request is sent.
            if (currentpass.text.toString() != "") {
                delete_useraccount()
            }
            else {
                Toast.makeText(this, R.string.nooldpassword, Toast.LENGTH_LONG).show()
            }
        }

        // Opens the users-in-domain screen on top of this one. This screen stays on the back
        // stack.
        findViewById<Button>(R.id.btn_usersindomain_useraccount).setOnClickListener {
            val nextbtnintent = Intent(this, usersindomain::class.java)
            startActivity(nextbtnintent)
        }

        // Opens the user-groups screen in the same way.
        findViewById<Button>(R.id.btn_usergroups_useraccount).setOnClickListener {
            val nextbtnintent = Intent(this, usergroups::class.java)
            startActivity(nextbtnintent)
        }
    }


    /**
     * Sends a DELETE for the stored username. If the username or token is missing it returns
     * silently. If a password is stored and does not match the typed one, it stops with a toast
     * before any request is made.
     */
    fun delete_useraccount() {

        // User Username Token holen
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // An empty string is the default, so a missing entry takes the same silent path as an
        // empty one.
        var userbenutzername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (userbenutzername.length > 0) {

            // User Token holen
            var usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            // The token is stored encrypted and is decrypted further down, just before it is used.
            if (usertoken.length > 0) {

                // The stored password is optional. When it is empty, the comparison with the typed
                // password is skipped and the request goes ahead.
                val userpassword = sharedPreferences.getString("com.gallanor.danalockde.userpassword", "")
                if (userpassword.length > 0) {
                    // userpassword entschlüsseln
                    // Schlüssel aus der Ressource ableiten
                    var key = getResources().getString(R.string.dana_blue)
                    // Key derivation, repeated in every method: the resource string is reversed,
                    // and its first five characters are cut off. For a 15-character key
                    // "abcdefghijklmno" this gives "jihgfedcba". The key must be at least ten
                    // characters long, or removeRange throws.
                    var keyreverse = key.reversed()
                    var keyreverseStart = keyreverse.removeRange(0, 5)
                    // Cuts five more characters, so "jihgfedcba" becomes "edcba". This is the tail
                    // of the derived key.
                    var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                    // Keeps only the first five characters of keyreverseStart, so "jihgfedcba"
                    // becomes "jihgf".
                    var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                    // Puts the fixed prefix in front of those five characters reversed back
                    // ("fghij") and then the tail ("edcba"). The text used to encrypt must come
                    // from the same steps, or decryption fails.
                    var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                    // Turns the derived text into the key set that AesCbcWithIntegrity uses for
                    // both decrypting and encrypting.
                    val keyys = keys(mitteleschluessel)
                    // Parses the stored text back into its ciphertext, IV and MAC parts, the form
                    // AesCbcWithIntegrity.encrypt produces in savewithpassword.
                    val encryptedpasswordcihper = AesCbcWithIntegrity.CipherTextIvMac(userpassword)
                    // Recovers the plain stored password. A key mismatch or damaged stored text
                    // makes this call fail, not return a wrong value.
                    var quellepassword = AesCbcWithIntegrity.decryptString(encryptedpasswordcihper, keyys)

                    var eingabepassword = findViewById<EditText>(R.id.tf_currentpassword_useraccount)
                    // This is an exact string comparison with what the user typed, so whitespace
                    // and letter case count.
                    if (quellepassword != eingabepassword.text.toString()) {
                        Toast.makeText(this, resources.getString(R.string.wrongpassword), Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Token entschlüsseln
                var key = getResources().getString(R.string.dana_blue)
                // The same derivation as above, repeated here because the password block runs only
                // when a password is stored.
                var keyreverse = key.reversed()
                var keyreverseStart = keyreverse.removeRange(0, 5)
                var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                val keyys = keys(mitteleschluessel)
                val encryptedpwcihper = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                var newtoken = AesCbcWithIntegrity.decryptString(encryptedpwcihper, keyys)

                // URL erstellen
                var url = danaserver + "/ekey/v2/users/" + userbenutzername

                // Gets its own client with a 60-second read timeout. The other requests use
                // OkHttpClient's default settings.
                var client = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()
                // The username is added to the path as it is, and the decrypted token goes in the
                // Authorization header as a Bearer token.
                val newrequest = Request.Builder()
                        .url(url)
                        .delete()
                        .addHeader("Authorization","Bearer " + newtoken)
                        .build()

                // ProgressDialog zeigen
                showloading()
                // enqueue returns at once. Both callbacks run on an OkHttp worker thread, so any
                // toast or view change must go through runOnUiThread.
                client.newCall(newrequest).enqueue(object: Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        // The body can be read only once, so it is read here before any branch.
                        // The error branch shows this same text.
                        var body = response?.body()?.string()
                        // The dialog is closed first on every path. A retry after 401 then opens a
                        // fresh one through showloading.
                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                        }
                        // 401 means the token was rejected. The method name is passed to the
                        // helper along with a callback that receives success and an error text.
                        if(response?.code() == 401) {
                            // If the refresh works, the same method runs again. The retry reads
                            // the token from preferences again, so it uses whatever is stored
                            // there by then.
                            SDUhelperclass.getnewuseraccesstoken("delete_useraccount", { success, fehler ->
                                runOnUiThread {
                                    if(success) {
                                        // This repeats the password comparison and the DELETE with
                                        // the current field contents.
                                        delete_useraccount()
                                    }
                                    else {
                                        // Token-Fehler ausgeben
                                        Toast.makeText(this@useraccount, fehler, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                        else if(response?.code() == 200) {
                            // On 200 only a confirmation toast is shown. The stored preferences
                            // are not changed here.
                            runOnUiThread {
                                // Erfolg ausgeben
                                var mContextOK = SoularCustomClass2.mContext
                                // The toast text comes from the resources of
                                // SoularCustomClass2.mContext, not from this activity.
                                Toast.makeText(this@useraccount, mContextOK!!.resources.getString(R.string.ok), Toast.LENGTH_SHORT).show()
                            }
                        }

                        else {
                            // Any other status code shows the code and the server's body text.
                            runOnUiThread {
                                // Fehler ausgeben
                                Toast.makeText(this@useraccount, "ERROR " + response?.code() + " " + body, Toast.LENGTH_LONG).show()
                            }
                        }
                    }

                    // A network failure or timeout closes the dialog and shows a fixed message.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            //ProgressDialog ausblenden
                            hideloading()
                            Toast.makeText(this@useraccount, "ERROR failed to execute request", Toast.LENGTH_LONG).show()
                        }
                    }
                })

            }
        }
    }


    /**
     * Checks the form in order and stops at the first problem: a valid mail, then, only when a new
     * password is typed, that it matches its confirmation, has at least seven characters, and that
     * a current password is entered.
     */
    fun save() {
        var eingabe = findViewById<EditText>(R.id.tf_username_useraccount)
        // An empty or badly formed mail stops everything, even if the user only meant to change
        // the password.
        if(isValidEmail(eingabe.text.toString()) == false) {
            Toast.makeText(this, resources.getString(R.string.invalidemail), Toast.LENGTH_SHORT).show()
            return
        }

        var newpassword = findViewById<EditText>(R.id.tf_newpassword_useraccount)
        // A non-empty new-password field chooses the path that sends both mail and password.
        // Otherwise only the mail is sent.
        if(newpassword.text.toString() != "") {
            var eingabe = findViewById<EditText>(R.id.tf_newpassword_useraccount).text.toString()
            var eingabewdh = findViewById<EditText>(R.id.tf_newpasswordconfirm_useraccount).text.toString()
            // The confirmation must be identical. No trimming is done.
            if(eingabe != eingabewdh) {
                Toast.makeText(this, resources.getString(R.string.passwordnotmatch), Toast.LENGTH_SHORT).show()
                return
            }

            newpassword = findViewById<EditText>(R.id.tf_newpassword_useraccount)
            // The length is counted in characters: "abcdef" (6) is rejected and "abcdefg" (7) is
            // accepted.
            if(newpassword.text.toString().length < 7) {
                Toast.makeText(this, resources.getString(R.string.passwordmin7char), Toast.LENGTH_SHORT).show()
                return
            }

            // The current password is checked here only for being non-empty. savewithpassword
            // compares it with the stored one.
            var currentpass = findViewById<EditText>(R.id.tf_currentpassword_useraccount)
            if(currentpass.text.toString() == "") {
                Toast.makeText(this, R.string.nooldpassword, Toast.LENGTH_LONG).show()
                return
            }

            // Both values are read again from the fields and passed in, so a retry after 401
            // reuses these exact strings.
            var email = findViewById<EditText>(R.id.tf_username_useraccount).text.toString()
            var pass = findViewById<EditText>(R.id.tf_newpassword_useraccount).text.toString()
            savewithpassword(email, pass)
        }
        else {
            // nur email auf server updaten
            var currentpass = findViewById<EditText>(R.id.tf_currentpassword_useraccount)
            // Sending the mail alone also needs the current password, which saveonlyemail compares
            // with the stored one.
            if(currentpass.text.toString() != "") {
                var email = findViewById<EditText>(R.id.tf_username_useraccount).text.toString()
                saveonlyemail(email)
            }
            else {
                Toast.makeText(this, R.string.nooldpassword, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * PUTs {"mail": mail} to the user's URL. The username check, token check, password check and
     * 401 retry work as in delete_useraccount.
     */
    fun saveonlyemail(mail: String) {
        // User Username Token holen
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var userbenutzername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        // Without a stored username nothing happens, not even a toast.
        if (userbenutzername.length > 0) {

            // User Token holen
            var usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0) {

                val userpassword = sharedPreferences.getString("com.gallanor.danalockde.userpassword", "")
                // Skipped when no password is stored, so the request then goes ahead with any
                // non-empty typed password.
                if (userpassword.length > 0) {
                    // userpassword entschlüsseln
                    // Schlüssel aus der Ressource ableiten
                    var key = getResources().getString(R.string.dana_blue)
                    var keyreverse = key.reversed()
                    var keyreverseStart = keyreverse.removeRange(0, 5)
                    var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                    var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                    var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                    val keyys = keys(mitteleschluessel)
                    val encryptedpasswordcihper = AesCbcWithIntegrity.CipherTextIvMac(userpassword)
                    var quellepassword = AesCbcWithIntegrity.decryptString(encryptedpasswordcihper, keyys)

                    var eingabepassword = findViewById<EditText>(R.id.tf_currentpassword_useraccount)
                    if (quellepassword != eingabepassword.text.toString()) {
                        Toast.makeText(this, resources.getString(R.string.wrongpassword), Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // Token entschlüsseln
                var key = getResources().getString(R.string.dana_blue)
                // Derives the same key again to decrypt the token.
                var keyreverse = key.reversed()
                var keyreverseStart = keyreverse.removeRange(0, 5)
                var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                val keyys = keys(mitteleschluessel)
                val encryptedpwcihper = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                var newtoken = AesCbcWithIntegrity.decryptString(encryptedpwcihper, keyys)

                val json = JSONObject(mapOf("mail" to mail))
                val  JSON  =  MediaType.parse("application/json; charset=utf-8")
                // The body is sent as UTF-8 JSON in the PUT request below.
                var body = RequestBody.create(JSON,   json.toString())

                // URL erstellen
                var url = danaserver + "/ekey/v2/users/" + userbenutzername

                // Uses the default client, so the read timeout is shorter than in
                // delete_useraccount.
                var client = OkHttpClient()
                val newrequest = Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization","Bearer " + newtoken)
                        .build()

                // ProgressDialog zeigen
                showloading()
                // The callbacks run off the UI thread, as in delete_useraccount.
                client.newCall(newrequest).enqueue(object: Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        // The body is read once here and shown only in the error branch.
                        var body = response?.body()?.string()

                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                        }

                        // After a new token is obtained, the retry sends the same mail value
                        // again.
                        if(response?.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("saveonlyemail", { success, fehler ->
                                runOnUiThread {
                                    if(success) {
                                        // The retry repeats the full check, including the stored
                                        // password comparison.
                                        saveonlyemail(mail)
                                    }
                                    else {
                                        // Token-Fehler ausgeben
                                        Toast.makeText(this@useraccount, fehler, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                        else if(response?.code() == 200) {
                            // Erfolg

                            runOnUiThread {
                                // Erfolg ausgeben
                                var mContextOK = SoularCustomClass2.mContext
                                Toast.makeText(this@useraccount, mContextOK!!.resources.getString(R.string.ok), Toast.LENGTH_SHORT).show()
                            }

                        }
                        else {
                            runOnUiThread {
                                // Fehler ausgeben
                                Toast.makeText(this@useraccount, "ERROR " + response?.code() + " " + body, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    // A failure closes the dialog and shows a fixed message, as in delete.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                            Toast.makeText(this@useraccount, "ERROR failed to execute request", Toast.LENGTH_LONG).show()
                        }
                    }
                })

            }

        }

    }

    /**
     * PUTs {"mail": mail, "password": newpassword}. On 200 it also replaces the stored encrypted
     * password, so later checks on this screen compare against the new one.
     */
    fun savewithpassword(mail: String, newpassword: String) {
        // User Username Token holen
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var userbenutzername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        if (userbenutzername.length > 0) {

            // User Token holen
            var usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            if (usertoken.length > 0) {


                val userpassword = sharedPreferences.getString("com.gallanor.danalockde.userpassword", "")
                // The typed current password must match the stored one before the new password is
                // sent.
                if (userpassword.length > 0) {
                    // userpassword entschlüsseln
                    // Schlüssel aus der Ressource ableiten
                    var key = getResources().getString(R.string.dana_blue)
                    var keyreverse = key.reversed()
                    var keyreverseStart = keyreverse.removeRange(0, 5)
                    var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                    var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                    var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                    val keyys = keys(mitteleschluessel)
                    val encryptedpasswordcihper = AesCbcWithIntegrity.CipherTextIvMac(userpassword)
                    var quellepassword = AesCbcWithIntegrity.decryptString(encryptedpasswordcihper, keyys)

                    var eingabepassword = findViewById<EditText>(R.id.tf_currentpassword_useraccount)
                    if (quellepassword != eingabepassword.text.toString()) {
                        Toast.makeText(this, resources.getString(R.string.wrongpassword), Toast.LENGTH_SHORT).show()
                        return
                    }
                }


                // Token entschlüsseln
                var key = getResources().getString(R.string.dana_blue)
                var keyreverse = key.reversed()
                var keyreverseStart = keyreverse.removeRange(0, 5)
                var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                val keyys = keys(mitteleschluessel)
                val encryptedpwcihper = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                var newtoken = AesCbcWithIntegrity.decryptString(encryptedpwcihper, keyys)

                // Both fields go in one object. The server sees the new password in plain JSON
                // inside the request body.
                val json = JSONObject(mapOf("mail" to mail, "password" to newpassword))
                val  JSON  =  MediaType.parse("application/json; charset=utf-8")
                var body = RequestBody.create(JSON,   json.toString())

                // URL erstellen
                var url = danaserver + "/ekey/v2/users/" + userbenutzername

                var client = OkHttpClient()
                val newrequest = Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization","Bearer " + newtoken)
                        .build()

                // ProgressDialog zeigen
                showloading()
                client.newCall(newrequest).enqueue(object: Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        var body = response?.body()?.string()

                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                        }

                        // The retry sends the same mail and new password again.
                        if(response?.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("savewithpassword", { success, fehler ->
                                runOnUiThread {
                                    if(success) {
                                        // Any retry redoes the stored password check. That check
                                        // still uses the old stored password, because it is
                                        // replaced only after a 200.
                                        savewithpassword(mail, newpassword)
                                    }
                                    else {
                                        // Token-Fehler ausgeben
                                        Toast.makeText(this@useraccount, fehler, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                        else if(response?.code() == 200) {
                            // Erfolg

                            runOnUiThread {
                                // Erfolg ausgeben
                                var mContextOK = SoularCustomClass2.mContext
                                Toast.makeText(this@useraccount, mContextOK!!.resources.getString(R.string.ok), Toast.LENGTH_SHORT).show()
                            }

                            // userpassword verschlüsseln
                            var key = getResources().getString(R.string.dana_blue)
                            // The key is derived again so that this encryption matches what every
                            // decryption above expects.
                            var keyreverse = key.reversed()
                            var keyreverseStart = keyreverse.removeRange(0, 5)
                            var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                            var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                            var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                            val keys = keys(mitteleschluessel)
                            // encrypt creates a new ciphertext, IV and MAC for the new password.
                            val encryptedpw = AesCbcWithIntegrity.encrypt(newpassword, keys)
                            // toString gives the text form that CipherTextIvMac(String) parses
                            // back when decrypting.
                            val verschluesseltespasswort = encryptedpw.toString()

                            // This is written only after the server has accepted the change, so a
                            // failed request leaves the old password in place.
                            val prefs = this@useraccount.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            val edit = prefs.edit()
                            edit.putString("com.gallanor.danalockde.userpassword", verschluesseltespasswort)
                            // commit writes to storage right away and blocks. This happens on the
                            // OkHttp worker thread, not the UI thread.
                            edit.commit()
                        }
                        else {
                            runOnUiThread {
                                // Fehler ausgeben
                                Toast.makeText(this@useraccount, "ERROR " + response?.code() + " " + body, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    // A failure only closes the dialog. The stored password stays unchanged.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                        }
                    }
                })

            }

        }

    }


    /**
     * Loads the account and shows its user name and mail. It needs a stored username and token,
     * and it retries after a token refresh on 401.
     */
    fun getuseraccount() {

        // User Username Token holen
        val sharedPreferences = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        var userbenutzername = sharedPreferences.getString("com.gallanor.danalockde.userusername", "")
        // With no stored username the fields keep whatever the layout gives them.
        if (userbenutzername.length > 0) {

            // User Token holen
            var usertoken = sharedPreferences.getString("com.gallanor.danalockde.usertoken", "")
            // No password check is done here. Reading the account needs only the token.
            if (usertoken.length > 0) {

                // Token entschlüsseln
                var key = getResources().getString(R.string.dana_blue)
                var keyreverse = key.reversed()
                var keyreverseStart = keyreverse.removeRange(0, 5)
                var keyreverseEnd = keyreverseStart.removeRange(0, 5)
                var mittelste5Zeichen = keyreverseStart.removeRange(5, keyreverseStart.length)
                var mitteleschluessel = "LnzPr" + mittelste5Zeichen.reversed() + keyreverseEnd
                val keyys = keys(mitteleschluessel)
                val encryptedpwcihper = AesCbcWithIntegrity.CipherTextIvMac(usertoken)
                var newtoken = AesCbcWithIntegrity.decryptString(encryptedpwcihper, keyys)

                // URL erstellen
                var url = danaserver + "/ekey/v2/users/" + userbenutzername

                // A plain GET with the default client. The token is decrypted just above with the
                // same derived key.
                var client = OkHttpClient()
                val newrequest = Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Authorization","Bearer " + newtoken)
                        .build()

                // ProgressDialog zeigen
                showloading()
                // The callbacks run on the worker thread, so the views are changed only inside
                // runOnUiThread.
                client.newCall(newrequest).enqueue(object: Callback {
                    override fun onResponse(call: Call?, response: Response?) {
                        // The body is read once. The 200 branch parses it.
                        var body = response?.body()?.string()

                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                        }

                        // After a refresh the whole load runs again and fills the fields once it
                        // succeeds.
                        if(response?.code() == 401) {
                            SDUhelperclass.getnewuseraccesstoken("getuseraccount", { success, fehler ->
                                runOnUiThread {
                                    if(success) {
                                        getuseraccount()
                                    }
                                    else {
                                        // Token-Fehler ausgeben
                                        Toast.makeText(this@useraccount, fehler, Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                        else if(response?.code() == 200) {
                            // JSON parsen mit Gson
                            val gson = GsonBuilder().create()
                            // Gson maps the JSON fields onto ua_userinfo. The user and mail fields
                            // are read from it below.
                            val useracc = gson.fromJson(body, ua_userinfo::class.java)

                            runOnUiThread {
                                // The username label is only displayed. The mail EditText is what
                                // save() reads back later.
                                var benutzername = findViewById<TextView>(R.id.useraccount_username)
                                benutzername.text = useracc.user

                                var mail = findViewById<EditText>(R.id.tf_username_useraccount)
                                mail.setText(useracc.mail)
                            }
                        }
                        else {
                            // Unlike the other methods, the error toast here shows only the status
                            // code, not the body.
                            runOnUiThread {
                                // Fehler ausgeben
                                Toast.makeText(this@useraccount, "ERROR " + response?.code(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    // A failure closes the dialog without any message.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            // ProgressDialog ausblenden
                            hideloading()
                        }
                    }
                })

            }

        }
    }


    // ProgressDialog
    fun showloading() {
        // A new dialog is built on every call and replaces the field, so one left open from an
        // earlier call can no longer be dismissed through hideloading.
        progressDialog = Dialog(this@useraccount, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        // Not cancelable: Back and outside taps do not close it. Only hideloading does.
        progressDialog?.setCancelable(false)
        // A transparent window background means only the content of the dialog layout shows.
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * Dismisses only the dialog in progressDialog. If none was ever shown, it does nothing.
     */
    fun hideloading() {
        // The field is not cleared, so a later call dismisses the same already-closed dialog
        // again.
        progressDialog?.dismiss()
    }

    /**
     * Returns false for an empty string. Otherwise it returns whether the whole text matches
     * Android's EMAIL_ADDRESS pattern.
     */
    fun isValidEmail(target: CharSequence): Boolean {
        // TextUtils.isEmpty covers the empty case before the pattern is used.
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }
}
