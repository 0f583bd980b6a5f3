/*
 * Reads the latest firmware description from a 200 reply and stores its version and url fields in
 * shared static state: latestV3FW and LocksettingsActivity.latestFWURL. Nothing here touches the
 * UI, so other code sees the new values only after this callback has run. Any other status or a
 * transport failure leaves both fields as they were.
 */
package com.gallanor.danalockde.locksettings

import com.gallanor.danalockde.latestV3FW
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class ChecklatestFWCallback : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        println("checklatestFW failed to execute request")
    }

    override fun onResponse(call: Call?, response: Response?) {
        if (response?.code() == 200) {
            val bodystring = response.body()?.string()
            println("checklatestFW body ${response?.code()}")

            try {
                val json = JSONObject(bodystring);
                val keys = json.keys()

                // Keys are checked one at a time, so a missing version or url key leaves that
                // field unchanged, and a value of any JSON type is stored through toString.
                while(keys.hasNext()) {
                    val currentDynamicKey = keys.next()
                    if(currentDynamicKey == "version"){
                        latestV3FW = json.get(currentDynamicKey).toString()
                    }
                    if(currentDynamicKey == "url"){
                        LocksettingsActivity.latestFWURL = json.get(currentDynamicKey).toString()
                    }

                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            } catch (exception: JSONException) {
                exception.printStackTrace()
            } catch (exception: NullPointerException){
                exception.printStackTrace()
            }
        } else {
            println("checklatestFW error ${response?.code()}")
            response?.body()?.close()
        }
    }
}
