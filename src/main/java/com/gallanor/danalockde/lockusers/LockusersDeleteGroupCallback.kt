/*
 * Handles the HTTP result of deleting the group passed in as group. It always hides the loading
 * indicator, and on a 200 it reloads the lock users. On a 401 it refreshes the access token and
 * retries deletegroup with the same group name, or toasts the refresh error if the refresh fails.
 * Any other status changes nothing beyond hiding the indicator.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.gallanor.danalockde.SDUhelperclass
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LockusersDeleteGroupCallback(private val activity: LockusersActivity, private val group: String) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread {
            activity.hideloading()
        }
        if(response != null && response.code() == 200){
            activity.runOnUiThread {
                activity.getLockUsers()
            }
        }else if(response != null && response!!.code() == 401){
            // access token expired: refresh it and retry on success
            SDUhelperclass.getnewuseraccesstoken("deletegroup",
                fun(success:Boolean, result:String){
                    activity.runOnUiThread {
                        if (success) {
                            activity.deletegroup(group)
                        } else {
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
                        }

                    }
                })
        }
        // This runs after every branch, so the body is closed on the 401 retry path as well as on
        // success.
        response?.body()?.close()
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
    }
}
