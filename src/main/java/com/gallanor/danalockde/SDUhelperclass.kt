/*
 * Fetches and stores a fresh user access token, and compares version strings.
 * getnewuseraccesstoken allows one attempt per caller per minute, recorded as a timestamp in
 * shared preferences. It decrypts the saved password with AesCbcWithIntegrity keys derived from a
 * resource string, then posts a client_credentials request to danaserver with an authorization
 * header. Any access_token in the reply is encrypted with the same keys and saved. isAlowerthenB
 * compares dotted versions part by part.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.content.Context
import java.io.IOException
import java.util.Calendar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SDUhelperclass {
    companion object {
        /**
         * The result goes to callback: (true, "") once the token is saved, or false with a
         * message. Early rejections call it straight away on the caller's thread, while server
         * outcomes arrive on OkHttp's callback thread.
         */
        fun getnewuseraccesstoken(caller: String, callback: (Boolean, String) -> Unit) {
            // The preference key includes caller, so each caller is rate-limited separately.
            val lastLockInfoPollTimestamp = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).
            getLong("com.gallanor.danalockde.getnewuseraccesstokentimestamp_" + caller, 0L)
            // A missing timestamp defaults to 0, so the first call passes. A negative difference,
            // from a clock set back, also passes. For example, last
            // 10:00:00 and now 10:00:30 is rejected, while 10:01:01 passes.
            if (Calendar.getInstance().timeInMillis - lastLockInfoPollTimestamp > 60*1000 || Calendar.getInstance().timeInMillis - lastLockInfoPollTimestamp < 1) { //first keeps away from loop, second means spam is still possible if user is clocked up
                val editor = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
                // The timestamp is saved before the credentials are checked, so failed attempts
                // also use up the minute. commit writes synchronously.
                editor.putLong("com.gallanor.danalockde.getnewuseraccesstokentimestamp_" + caller, Calendar.getInstance().timeInMillis)
                editor.commit()

                val userusername = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.userusername", "")
                if (userusername!!.isNotEmpty()) {
                    val userpassword = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.userpassword", "")
                    if (userpassword!!.isNotEmpty()) {
                        // key is derived from the dana_blue resource string
                        val keytemp = SoularCustomClass2.mContext!!.resources.getString(R.string.dana_blue)
                        val keypart = keytemp.reversed().removeRange(0,5)
                        val keys = AesCbcWithIntegrity.keys("LnzPr" + keypart.removeRange(5, keypart.length).reversed() + keypart.removeRange(0,5))
                        // The stored password is the string form of a CipherTextIvMac. If it was
                        // encrypted with other keys, decryptString throws, and the exception
                        // leaves this method before any callback is made.
                        val returntext = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(userpassword), keys)

                        val dataParams: Map<String, String> = mapOf("grant_type" to "client_credentials")

                        // The body sent is {"grant_type":"client_credentials"}.
                        val json = JSONObject(dataParams).toString()
                        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

                        val url = danaserver + "/oauth/v2/user/token"
                        val client = OkHttpClient()
                        val request = Request.Builder().url(url)
                                .post(body)
                                .addHeader("Authorization", myBase64encoder.getAuthenticationToken(userusername!!, returntext))
                                .build()
                        //call async
                        client.newCall(request).enqueue(object : Callback {
                            override fun onResponse(call: Call?, response: Response?) {
                                // The body can be read only once, so it is kept here for both the
                                // parsing and the error messages.
                                val body = response?.body()?.string()

                                //handle answer
                                if (response != null && response.code() == 200) {
                                    var tempusertoken = ""
                                    try {
                                        val obj = JSONObject(body)
                                        // get access_token
                                        for (tkey in obj.keys()) {
                                            if (tkey == "access_token") tempusertoken = obj.get(tkey).toString()
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    } catch (e: NullPointerException) {
                                        e.printStackTrace()
                                    }
                                    if (tempusertoken == "") {
                                        callback(false, "Error no access token in server response " + body)
                                        return
                                    }

                                    // The token is stored encrypted, in the same CipherTextIvMac
                                    // string form used for the password, and with the same keys.
                                    tempusertoken = AesCbcWithIntegrity.encrypt(tempusertoken, keys).toString()

                                    //write to settings
                                    val editor = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
                                    editor.putString("com.gallanor.danalockde.usertoken", tempusertoken)
                                    editor.commit()
                                    callback(true, "")
                                }
                                else {
                                    callback(false, "Error Server Responded " + response?.code() + " " + body)
                                }
                            }

                            override fun onFailure(call: Call?, e: IOException?) {
                                callback(false, "Error Server onFailure " + e.toString())
                            }
                        })
                    } else {
                        callback(false,"Error usertoken isEmpty")
                    }
                } else {
                    callback(false,"Error username isEmpty")
                }
            } else callback(false,"new token was recently requested already, to avoid loop there can only be one new token request per minute")
        }

        /**
         * Compares dot-separated versions part by part, as numbers where both parts are numbers
         * ("1.9" is lower than "1.10") and as strings otherwise. When all of A's parts equal
         * B's, A is lower only if B has more parts, e.g. "1.2" vs "1.2.1".
         */
        fun isAlowerthenB(A: String, B: String): Boolean {
            val partsA: List<String> = A.split(".")
            val partsB: List<String> = B.split(".")
            val lenA = partsA.size - 1
            val lenB = partsB.size - 1
            // Parts are compared as numbers only when both parse as Int, so "10" vs "9" gives 10 >
            // 9. Otherwise they are compared as strings, so "1a" vs "1b" is less.
            val compare = { a: String, b: String -> if (a.toIntOrNull() != null && b.toIntOrNull() != null) a.toInt().compareTo(b.toInt()) else a.compareTo(b) }
            // The loop runs over A's parts only. For A "1.2.1" and B "1.2", indexes 0 and 1 are
            // equal, and at index 2 (beyond lenB) both checks are skipped. The result is lenA 2 <
            // lenB 1, which is false.
            for (i in 0..lenA) {
                // For example, "1.9" vs "1.10" is equal at index 0, and at index 1 it compares 9 <
                // 10, so the result is true. An empty A splits into [""], which compares as a
                // string below any non-empty part.
                if ((i <= lenB) && (compare(partsA[i], partsB[i]) < 0)) {
                    return true
                }
                if ((i <= lenB) && (compare(partsA[i], partsB[i]) > 0)) {
                    return false
                }
                if (i == lenA) {
                    return lenA < lenB
                }
            }
            return false
        }
    }
}
