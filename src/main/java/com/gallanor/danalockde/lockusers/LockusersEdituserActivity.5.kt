/*
 * Fetches information about users and groups of the currently selected lock from two servers and
 * hands each reply to a callback class. Each of the three methods follows the same path: it reads
 * the selected lock from MainActivity's shared rVkeys list, loads a stored username and encrypted
 * token from the "myprefs" preferences, decrypts the token with a key derived from a string
 * resource, builds an OkHttp request, calls showloading() and enqueues the call. Results arrive
 * asynchronously in GetuserinfoCallback, CheckifuseriswatchedCallback or GetgroupinfoCallback,
 * which receive this activity.
 */
package com.gallanor.danalockde.lockusers

import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.gallanor.danalockde.AesCbcWithIntegrity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.danalockde.firebaseserver
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.Locale

/**
 * The activity holds no fields of its own; all shared state comes from MainActivity's companion
 * values and from SharedPreferences.
 */
class LockusersEdituserActivity : AppCompatActivity() {

    /**
     * Asks the lock server for every user of the selected lock; name is not put into the request
     * but is passed to GetuserinfoCallback, which receives the full user list.
     */
    fun getuserinfo(name: String) {
        // With no locks loaded, a toast is shown and no request is made.
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            // rVkeys_selected must be a valid index into rVkeys, or this lookup throws.
            val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val prefs = getSharedPreferences(
                "myprefs", AppCompatActivity.MODE_PRIVATE
            )
            val myusergoogleusername =
                prefs.getString(
                    "com.gallanor.danalockde.userusername", ""
                ).toString()
            // If the username or the token is missing, the method returns silently, with no toast
            // and no loading indicator.
            if (myusergoogleusername.isNotEmpty()) {
                val mytoken = prefs.getString(
                    "com.gallanor.danalockde.usertoken", ""
                ).toString()
                if (mytoken.isNotEmpty()) {
                    val danaprivate = mytoken
                    // The key for the stored token is rebuilt from the reversed dana_blue resource
                    val cipherdanablue = resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).removeRange(
                            5, resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).length
                        )
                    // With s as the reversed resource, cipherdanablue is s[5..10) and the suffix
                    // is s from index 10 on, so a 20-character resource yields the literal prefix,
                    // then those five characters reversed, then the last ten characters of s. The
                    // resource must have at least 10 characters, or removeRange throws.
                    val dana_plaintext = "LnzPr" + cipherdanablue.reversed() +
                            resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).removeRange(0, 5)

                    // The decrypted token is sent as a Bearer token, so a token stored under a
                    // different key fails here before any request is sent.
                    val danaserverimplviawebtoken =
                        AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danaprivate),
                            AesCbcWithIntegrity.keys(dana_plaintext))

                    val client = OkHttpClient()
                    val urldanaserver = danaserver
                    // Users are read from the v2 endpoint, while getgroupinfo uses v3.
                    val urldanacommandshowalluser =
                        "${urldanaserver}/ekey/v2/locks/${rVKey}/users"

                    val request = Request.Builder()
                        .url(urldanacommandshowalluser)
                        .get()
                        .addHeader("Authorization",
                            "Bearer ${danaserverimplviawebtoken.toString()}")
                        .build()

                    // The loading indicator is shown before enqueue because the reply comes back
                    // on an OkHttp thread after this method has returned.
                    showloading()
                    client.newCall(request).enqueue(GetuserinfoCallback(this, name))
                }
            }
        }
    }

    /**
     * Posts to the firebaseserver lookup to check whether the user name is watched on the selected
     * lock; unlike the other two methods, name goes into the request body and is not handed to the
     * callback.
     */
    fun checkifuseriswatched(name: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val prefs = getSharedPreferences(
                "myprefs", AppCompatActivity.MODE_PRIVATE
            )
            val myusergoogleusername =
                prefs.getString(
                    "com.gallanor.danalockde.userusername", ""
                ).toString()
            if (myusergoogleusername.isNotEmpty()) {
                val mytoken = prefs.getString(
                    "com.gallanor.danalockde.usertoken", ""
                ).toString()
                if (mytoken.isNotEmpty()) {
                    val danaprivate = mytoken
                    // The key for the stored token is rebuilt from the reversed dana_blue resource
                    val cipherdanablue = resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).removeRange(
                            5, resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).length
                        )
                    val dana_plaintext = "LnzPr" + cipherdanablue.reversed() +
                            resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).removeRange(0, 5)

                    val danaserverimplviawebtoken =
                            AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danaprivate),
                                    AesCbcWithIntegrity.keys(dana_plaintext))
                    val mediaType = MediaType.parse("application/json; charset=utf-8")
                    val client = OkHttpClient()
                    // Dots are replaced before uppercasing, so "a.b" becomes "a%2Eb" and then
                    // "A%2EB".
                    val usertoiwatchfinal = name.replace(".","%2E")
                    val googleusernamefinal = myusergoogleusername.replace(".","%2E")
                    // The token travels in the JSON body instead of an Authorization header,
                    // alongside the lock id and both encoded names.
                    val post = mapOf("lock" to rVKey, "usertowatch" to usertoiwatchfinal.uppercase(Locale.getDefault()),
                            "username" to googleusernamefinal.uppercase(Locale.getDefault()), "token" to danaserverimplviawebtoken.toString())
                    val jm = JSONObject(post)
                    val body = RequestBody.create(mediaType, jm.toString())

                    val urldanaserver = firebaseserver
                    // The path is appended with no separator, so any slash must come from the
                    // firebaseserver value itself.
                    val urldanacommandwatchuserlookup = "${urldanaserver}watchuserlookup"

                    val request = Request.Builder()
                        .url(urldanacommandwatchuserlookup)
                        .post(body)
                        .build()

                    showloading()
                    client.newCall(request).enqueue(CheckifuseriswatchedCallback(this))
                }
            }
        }
    }

    /**
     * Same flow as getuserinfo, but it reads the lock's groups, and name is passed to
     * GetgroupinfoCallback.
     */
    fun getgroupinfo(name: String) {
        if (MainActivity.rVkeys.isEmpty()) {
            Toast.makeText(this, "rVKey.isEmpty", Toast.LENGTH_SHORT).show()
        } else {
            val rVKey = MainActivity.rVkeys[MainActivity.rVkeys_selected]
            val prefs = getSharedPreferences(
                "myprefs", AppCompatActivity.MODE_PRIVATE
            )
            val myusergoogleusername =
                prefs.getString(
                    "com.gallanor.danalockde.userusername", ""
                ).toString()
            if (myusergoogleusername.isNotEmpty()) {
                val mytoken = prefs.getString(
                    "com.gallanor.danalockde.usertoken", ""
                ).toString()
                if (mytoken.isNotEmpty()) {
                    val danaprivate = mytoken
                    // The key for the stored token is rebuilt from the reversed dana_blue resource
                    val cipherdanablue = resources.getString(R.string.dana_blue).reversed()
                        .removeRange(0, 5).removeRange(
                            5, resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).length
                        )
                    val dana_plaintext = "LnzPr" + cipherdanablue.reversed() +
                            resources.getString(R.string.dana_blue).reversed().removeRange(
                                0, 5
                            ).removeRange(0, 5)

                    val danaserverimplviawebtoken =
                        AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(danaprivate),
                            AesCbcWithIntegrity.keys(dana_plaintext))
                    val client = OkHttpClient()
                    val urldanaserver = danaserver
                    val urldanacommandshowallgroups =
                        "${urldanaserver}/ekey/v3/locks/${rVKey}/groups"
                    val request = Request.Builder()
                        .url(urldanacommandshowallgroups)
                        .get()
                        .addHeader("Authorization",
                            "Bearer ${danaserverimplviawebtoken.toString()}")
                        .build()

                    showloading()
                    // A new OkHttpClient is created on every call; the callback gets both this
                    // activity and the requested name.
                    client.newCall(request).enqueue(GetgroupinfoCallback(this, name))
                }
            }
        }
    }
}
