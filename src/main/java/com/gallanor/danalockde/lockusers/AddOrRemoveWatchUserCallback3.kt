package com.gallanor.danalockde.lockusers

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Closes the activity once the watch-user request completes, whether it failed or returned any
 * status.
 */
private class AddOrRemoveWatchUserCallback3(private val activity: LockusersInviteAirbnbActivity) : Callback {


    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()

            activity.finish()
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        // The body is read here, before the UI thread, but its content is not used. An error
        // status is shown before the screen closes.
        runCatching { response?.body()?.string() }
        activity.runOnUiThread {
            activity.hideloading()
            if (response?.isSuccessful != true)
                Toast.makeText(activity, "Error " + response, Toast.LENGTH_SHORT).show()

            activity.finish()
        }
    }
}
