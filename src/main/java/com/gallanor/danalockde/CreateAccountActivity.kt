/*
 * Collects an email address and a password entered twice, shows live feedback under each field
 * while the user types, and registers the account by POSTing the password as JSON to the server.
 * onCreate wires three text watchers that only update feedback labels. The create button calls
 * createaccount, which repeats the checks, shows a blocking progress dialog and enqueues an OkHttp
 * call. The callback runs off the UI thread, so dialog and toast work is posted back with
 * runOnUiThread, and hideloading runs on every outcome. On HTTP 200 the credentials are stored in
 * LoginActivity's newaccount fields and the screen closes.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import kotlinx.android.synthetic.main.activity_createaccount.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class CreateAccountActivity : AppCompatActivity() {

    /**
     * Holds the loading dialog most recently created by showloading; it is null until the first
     * request and is replaced on each call.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_createaccount)


        //TypeFace Font anwenden
        val dana_typeface  = Typeface.createFromAsset(applicationContext.assets, "fonts/Maven-Pro-Light-300-Regular.ttf");
        val loginheader = findViewById(R.id.createaccount_header) as TextView
        loginheader.setTypeface(dana_typeface);



        val btn_backcreateaccount = findViewById(R.id.btn_back_createaccount) as ImageButton

        // Going back closes the screen without sending anything.
        btn_backcreateaccount.setOnClickListener(View.OnClickListener {
            finish()
        })

        btn_createaccount.setOnClickListener(View.OnClickListener {
            createaccount()
        })

        var tf_createaccount_username = findViewById(R.id.tf_username_createaccount) as EditText
        tf_createaccount_username.addTextChangedListener(object: TextWatcher{

            // Runs after every edit. An empty field fails isValidEmail, so clearing the field
            // shows the invalid-email message rather than a blank label.
            override fun afterTextChanged(p0: Editable?) {
                if (!isValidEmail(tf_username_createaccount.text.toString())){
                    tf_username_createaccount_feedback.text = resources.getString(R.string.invalidemail)
                    tf_username_createaccount_feedback.setTextColor(resources.getColor(R.color.dana_red))
                }
                else{
                    tf_username_createaccount_feedback.text = resources.getString(R.string.ok)
                    tf_username_createaccount_feedback.setTextColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        val tf_password_createaccount = findViewById(R.id.tf_password_createaccount) as EditText
        tf_password_createaccount.addTextChangedListener(object: TextWatcher{

            // Besides rating the password, this watcher also rechecks the confirmation field.
            // Editing the password can make an already typed confirmation match or stop matching,
            // and the confirmation watcher only fires on its own edits.
            override fun afterTextChanged(p0: Editable?) {


                // A password under 7 characters, e.g. "abc123" (6), shows the minimum-length
                // message and is not rated. From 7 characters on,
                // PasswordStrength.calculateStrength picks the label.
                if (tf_password_createaccount.text.toString().length < 7){
                    tf_password_createaccount_feedback.text = resources.getString(R.string.min7char)
                    tf_password_createaccount_feedback.setTextColor(resources.getColor(R.color.dana_red))
                }
                else{
                    val strength = PasswordStrength.calculateStrength(tf_password_createaccount.text.toString())
                    if (strength == PasswordStrength.WEAK) {
                        tf_password_createaccount_feedback.text = resources.getString(R.string.passwordweak)
                        tf_password_createaccount_feedback.setTextColor(resources.getColor(R.color.dana_red))
                    } else if (strength == PasswordStrength.MEDIUM) {
                        tf_password_createaccount_feedback.text = resources.getString(R.string.passwordmedium)
                        // MEDIUM takes its colour from the strength value itself, while the other
                        // cases use resource colours.
                        tf_password_createaccount_feedback.setTextColor(strength.color)
                    } else if (strength == PasswordStrength.STRONG) {
                        tf_password_createaccount_feedback.text = resources.getString(R.string.passwordstrong)
                        tf_password_createaccount_feedback.setTextColor(resources.getColor(R.color.colorAccent))
                    } else {
                        tf_password_createaccount_feedback.text = resources.getString(R.string.passwordstrong)
                        tf_password_createaccount_feedback.setTextColor(resources.getColor(R.color.colorAccent))
                    }
                }
                // check for confirmation
                if (tf_passwordconfirm_createaccount.text.toString() != tf_password_createaccount.text.toString()){
                    tf_passwordconfirm_createaccount_feedback.text = resources.getString(R.string.passwordnomatch)
                    tf_passwordconfirm_createaccount_feedback.setTextColor(resources.getColor(R.color.dana_red))
                }
                else{
                    tf_passwordconfirm_createaccount_feedback.text = resources.getString(R.string.ok)
                    tf_passwordconfirm_createaccount_feedback.setTextColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        val tf_passwordconfirm_createaccount = findViewById(R.id.tf_passwordconfirm_createaccount) as EditText
        tf_passwordconfirm_createaccount.addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(p0: Editable?) {
                // This mirrors the check in the password watcher, so the label is right whichever
                // field was edited last.
                if (tf_passwordconfirm_createaccount.text.toString() != tf_password_createaccount.text.toString()){
                    tf_passwordconfirm_createaccount_feedback.text = resources.getString(R.string.passwordnomatch)
                    tf_passwordconfirm_createaccount_feedback.setTextColor(resources.getColor(R.color.dana_red))
                }
                else{
                    tf_passwordconfirm_createaccount_feedback.text = resources.getString(R.string.ok)
                    tf_passwordconfirm_createaccount_feedback.setTextColor(resources.getColor(R.color.colorAccent))
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })



    }

    /**
     * Empty fields and mismatched passwords return silently, leaving the live labels to explain
     * why. An invalid email or a short password shows a toast. The emptiness checks come first, so
     * pressing the button on a blank form does nothing visible.
     */
    fun createaccount(){

        // check if all fields are filled
        if (tf_username_createaccount.text.toString() == ""){
            return
        }
        if (tf_password_createaccount.text.toString() == ""){
            return
        }
        if (tf_passwordconfirm_createaccount.text.toString() == ""){
            return
        }
        if (tf_password_createaccount.text.toString() != tf_passwordconfirm_createaccount.text.toString()){
            return
        }

        if (!isValidEmail(tf_username_createaccount.text.toString())){
            Toast.makeText(this, resources.getString(R.string.invalidemail), Toast.LENGTH_SHORT).show()
            return
        }

        if (tf_password_createaccount.text.toString().length < 7){
            Toast.makeText(this, resources.getString(R.string.passwordmin7char), Toast.LENGTH_SHORT).show()
            return
        }

        // Building the body through JSONObject gives {"password":"..."} with quotes and
        // backslashes in the password escaped.
        val json = mapOf("password" to  tf_password_createaccount.text.toString() )
        val jsonObject = JSONObject(json)
        val userpassword = jsonObject.toString()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), userpassword)
        var username = tf_username_createaccount.text.toString()
        var danaserverconnection = danaserver + "/ekey/v3/users/" + username + "/register"
        // A new client is built for each request.
        val client = OkHttpClient()
        val httprequest = Request.Builder()
                .url(danaserverconnection)
                .post(body)
                .build()

        // The dialog is shown before the call is enqueued. Every callback branch calls
        // hideloading, because the dialog cannot be cancelled by the user.
        showloading()

        client.newCall(httprequest).enqueue(object: Callback {

            // A network failure hides the dialog and shows the exception text in a toast.
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    hideloading()
                    Toast.makeText(this@CreateAccountActivity, e.toString(), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body is read here on the background thread. OkHttp's string() can only be
                // consumed once, so it is kept for the error toast below.
                val responsebody = response?.body()?.string()


                runOnUiThread {
                    hideloading()
                }

                // Only status 200 counts as success. The username and password are stored in
                // LoginActivity's fields before finish.
                if (response != null && response.code() == 200){
                    LoginActivity.newaccount_username = username
                    LoginActivity.newaccount_password = tf_password_createaccount.text.toString()
                    finish()
                }
                else if (response != null && response.code() == 409){
                    runOnUiThread( {
                    val builder = AlertDialog.Builder(this@CreateAccountActivity, R.style.CustomAlertDialog).create()
                    builder.setTitle(SoularCustomClass2.mContext?.resources!!.getString(R.string.attention))
                        builder.setMessage(SoularCustomClass2.mContext?.resources!!.getString(R.string.usernametaken))
                        builder.setButton(AlertDialog.BUTTON_POSITIVE, SoularCustomClass2.mContext?.resources!!.getString(R.string.ok),
                            DialogInterface.OnClickListener { dialogInterface, i ->

                            })
                    builder.show()})
                }

                else{
                    // Any other status shows the raw body followed by the code, e.g. "<body> 400".
                    // If response is null, the code part reads "null".
                    runOnUiThread({
                        Toast.makeText(this@CreateAccountActivity, responsebody + " " + (response?.code()).toString(), Toast.LENGTH_SHORT).show()
                    })

                }

            }
        })

    }

    /**
     * Each call creates a new Dialog. Making it non-cancelable blocks back presses and outside
     * touches, and the transparent window background leaves only the dialog layout visible.
     */
    fun showloading() {
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog)
        progressDialog?.setCancelable(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    /**
     * This dismisses only the dialog held in progressDialog, and it does nothing when showloading
     * has never run.
     */
    fun hideloading() {
        if (progressDialog != null) {
            progressDialog?.dismiss()
        }
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)){
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

}
