package com.gallanor.danalockde.lockusers

import android.widget.Switch

import com.gallanor.danalockde.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Turns on the notify switch only when the server confirms the user is watched.
 */
class CheckIfUserIsWatchedCallback(private val activity: LockusersEdituserActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        val stringresponse = runCatching { response?.body()?.string() }.getOrNull()
        activity.runOnUiThread {

            activity.hideloading()
            activity.refreshUI()
            // The body must equal the JSON string literal "OK", quotes included; any other body,
            // or none, leaves the switch unchanged.
            if(stringresponse.equals("\"OK\"")) {
                val notifyme = activity.findViewById<Switch>(R.id.switch_LU_notifyme)
                notifyme.setChecked(true)
            }
        }
    }

    /**
     * The UI is still refreshed here so the screen does not stay in loading state.
     */
    override fun onFailure(call: Call?, e: IOException?) {    /** If the request could not be executed due to cancellation, a connectivity problem or timeout. Because networks can fail during an exchange, it is possible that the remote server accepted the request before the failure. */
        println("checkifuseriswatched failed to execute request")
        activity.runOnUiThread {
            activity.hideloading()
            activity.refreshUI()
        }
    }
}
