/*
 * Handles a failed Danapad key request from the server. On the UI thread it hides the activity's
 * loading indicator, logs the error code and body, and shows a toast.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.pelratro.webservices.danaserver.ApiException
import com.gallanor.danalockde.R
import org.jdeferred.FailCallback

class GetDanapadKeysFailCallback(private val activity: LocksettingsDanapadActivity) : FailCallback<ApiException>{

    override fun onFail(e: ApiException) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activity.hideloading()
                println("DEBUG: getLoginTokensAsync .fail called ${e.code} ${e.responseBody}")
                // A 401 shows a localized message from resources in a long toast. Any other code
                // shows its raw code and response body in a short toast.
                if (e.code == 401) {
                    Toast.makeText(activity, activity.resources.getString(R.string.loginTokens401), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity, "ERROR ${e.code} ${e.responseBody}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
