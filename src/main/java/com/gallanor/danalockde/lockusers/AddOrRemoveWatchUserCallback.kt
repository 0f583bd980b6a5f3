package com.gallanor.danalockde.lockusers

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
        activity.runOnUiThread {

            activity.hideloading()
            if (response != null) {
                if (response.body() != null) {
                    // The body is read, but its content does not change what happens next.
                    val stringresponse = response?.body()?.string()
                }
            }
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
