/*
 * Checks whether locktocheck appears among the keys of the JSON object the server returns and
 * reports the answer through callback. The Boolean is false only when a key matches. It is true
 * when no key matches, and also on any non-200 code, parse error or network failure. The loading
 * indicator is hidden first in every path, on the UI thread.
 */
package com.gallanor.danalockde.installlock

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class IsLockRegisteredCallback(private val activity: InstallLock2Activity, val locktocheck: String, val callback: (Boolean, String) -> (Unit)) : Callback {

    override fun onResponse(call: Call?, response: Response?) = activity.runOnUiThread {
        activity.hideloading()
        val body = response?.body()?.string()
        when {
            response?.code() == 200 -> {
                var islocktocheckRegistred = false
                // Parse errors are only logged, so the flag stays false and the callback then
                // reports true.
                try {
                    val jObject = JSONObject(body)
                    val iter = jObject.keys()
                    while (iter.hasNext()) {
                        // Keys are upper-cased but locktocheck is not, so the caller must pass an
                        // upper-case serial to get a match.
                        val key = iter.next().toUpperCase()
                        if (key == locktocheck) {
                            islocktocheckRegistred = true
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }

                when {
                    islocktocheckRegistred -> callback.invoke(false, "")
                    else -> callback.invoke(true, "")
                }
            }
            else -> callback.invoke(true, "")
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread{
            activity.hideloading()
            callback.invoke(true, "")
        }
    }
}
