/*
 * Copies a JSON object of aliases from an HTTP response into shared preferences, storing each
 * value as a string under a fixed prefix plus its key.
 */
package com.gallanor.danalockde

import android.content.SharedPreferences

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class GetAliasDictCallback(private val sharedPref: SharedPreferences) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        // This is null when the response or its body is missing.
        val body = response?.body()?.string()
        try {
            val json = JSONObject(body)

            for (key in json.keys()) {
                // Each key gets its own editor and synchronous commit, so keys already written
                // stay stored if a later one throws.
                with(sharedPref.edit()) {
                    putString("com.gallanor.danalockde.UserAlias_" + key, json.getString(key))
                    commit()
                }
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace();
        }
    }

    /**
     * Network failures are ignored, so stored aliases stay unchanged.
     */
    override fun onFailure(call: Call?, e: IOException?) {}
}
