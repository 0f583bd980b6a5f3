/*
 * Handles the HTTP result of LockusersActivity's authenticateairbnb request. Every outcome,
 * success or failure, first posts hideloading to the UI thread, because the callback can run on a
 * background thread. A 401 closes the response, asks SDUhelperclass for a new access token, and
 * calls authenticateairbnb again only if the refresh succeeds. A 200 parses the JSON body, and if
 * its "response" value is not OK but contains "http", opens that value with an ACTION_VIEW intent.
 * Any other status shows the response in a toast.
 */
package com.gallanor.danalockde.lockusers

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.gallanor.danalockde.SDUhelperclass
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class LockusersAuthenticateAirbnbCallback(private val activity: LockusersActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread {
            activity.hideloading()
        }

        if(response != null && response.code() == 401){
            response.close()
            // access token expired: refresh it and retry on success
            SDUhelperclass.getnewuseraccesstoken("authenticateairbnb",
                fun(success:Boolean, result:String){
                    activity.runOnUiThread {
                        if(success){
                            activity.authenticateairbnb()
                        }else{
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
                        }
                    }
                })

        } else if (response != null && response!!.code() == 200) {
            val responseBody = response!!.body()?.string()
            try {
                val jsonObject = JSONObject(responseBody)
                val iterator = jsonObject.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (key.equals("response")) {
                        val value =  jsonObject.get(key)
                        // anything other than "OK" that holds a link is opened in the browser
                        activity.runOnUiThread{
                            // The comparison ignores case, so "ok" and "Ok" also count as success
                            // and open nothing.
                            if(value.toString().toUpperCase() != "OK"){
                                if(value.toString().contains("http") && value.toString() != ""){
                                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(value.toString()))
                                    activity.startActivity(browserIntent)
                                }
                            }
                        }
                    }
                }

            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }


        } else {
            // The response is closed before the toast is built, and the toast text is the Response
            // object's string form, not its body.
            response?.close()
            activity.runOnUiThread{
                Toast.makeText(activity, "Error "+response, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A network failure only hides the loading indicator and shows no message.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
    }
}
