package com.gallanor.danalockde

import android.util.Base64

/**
 * Builds the HTTP Basic Authorization header value sent to the token endpoint.
 */
object myBase64encoder {

    fun getAuthenticationToken(user: String, password: String): String {
        val credentials = "$user:$password".toByteArray(Charsets.UTF_8)
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP)
    }
}
