/*
 * Ends the watch-user request for LockusersInviteActivity. On success, error status or network
 * failure alike, the loading indicator is hidden on the UI thread and the screen closes when
 * finishView is set.
 */
package com.gallanor.danalockde.lockusers

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AddOrRemoveWatchUserCallback2(private val activity: LockusersInviteActivity, private val finishView: Boolean) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        // The body is read and dropped; runCatching keeps a read error from skipping the UI step
        // below.
        runCatching { response?.body()?.string() }
        activity.runOnUiThread {
            activity.hideloading()
            if (finishView) {
                activity.finish()
            }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
        activity.runOnUiThread {
            activity.hideloading()
            if (finishView) {
                activity.finish()
            }
        }
    }
}
