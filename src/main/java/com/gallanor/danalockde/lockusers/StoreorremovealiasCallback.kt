/*
 * Reads and discards the response body and ignores failures, so the alias request's outcome never
 * reaches the UI.
 */
package com.gallanor.danalockde.lockusers

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StoreorremovealiasCallback : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        val theresult = response?.body()?.string()
    }

    override fun onFailure(call: Call?, e: IOException?) {
    }
}
