/*
 * Handles the reply to the final lock-deletion request for a LocksettingsActivity. The loading
 * indicator is hidden first in every reply case. A 2xx reply clears MainActivity.mAllDevices and
 * closes the screen. A 401 asks for a new access token and then calls deletelock_final again. Any
 * other code, or a transport failure, is shown to the user as a toast.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.SDUhelperclass
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DeletelockFinalCallback(private val activity: LocksettingsActivity): Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        println("onFailure deletelock. Error ${e}")
        activity.runOnUiThread{
            activity.hideloading()
            Toast.makeText(activity, "onFailure deletelock. Error " + e, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        activity.runOnUiThread{
            activity.hideloading()
        }
        // The body is read only to consume it, and its content is discarded.
        response?.body()?.string()
        // A null response gives a null code, which is not in 200..299 and is not 401, so it ends
        // in the error toast showing null.
        if(response?.code() in 200..299){
            activity.runOnUiThread {
                MainActivity.mAllDevices.clear()
                activity.finish()
            }
        }else {
            if(response?.code() == 401){
                // Refresh the access token, then retry the deletion
                val callback = { success: Boolean, error: String ->
                    activity.runOnUiThread {
                        if(success){
                            activity.deletelock_final()
                        }
                        else{
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                SDUhelperclass.getnewuseraccesstoken("deletelock_final", callback)
            } else {
                println("Could not delete lock. Error ${response?.code()}")
                activity.runOnUiThread {
                    Toast.makeText(activity, "Could not delete lock. Error " + response?.code(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
