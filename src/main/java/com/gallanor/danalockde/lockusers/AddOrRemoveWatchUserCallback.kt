package com.gallanor.danalockde.lockusers

import android.widget.Toast
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Each outcome, success or failure, hides the loading indicator and closes the screen, so the user
 * never stays on a half-updated edit view.
 */
class AddOrRemoveWatchUserCallback(private val activity: LockusersEdituserActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        // The body is read only so it is consumed and closed; its content does not change what
        // happens next. An error status is shown before the screen closes.
        runCatching { response?.body()?.string() }
        activity.runOnUiThread {

            activity.hideloading()
            if (response?.isSuccessful != true)
                Toast.makeText(activity, "Error " + response, Toast.LENGTH_SHORT).show()
            activity.finish()
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()
            activity.finish()
        }
    }
}
