/*
 * Handles the notifications request. A 200 response's JSON array is parsed with Gson into
 * advertisement objects. The first menu item's icon switches to the active variant when at least
 * one object was parsed, and to the plain one otherwise. A 401 closes the body and requests a new
 * access token. Any other code only closes the body.
 */
package com.gallanor.danalockde

import android.support.v4.content.ContextCompat

import com.google.gson.GsonBuilder
import com.gallanor.danalockde.serverresponsehelperclasses.adv_advertisment

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException

class GetNotificationsCallback(private val activity: MainActivity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {

        if (response?.code() == 401) {
            response.body()?.close()
            // The token callback returns without using its result, so this request is not retried
            // here.
            SDUhelperclass.getnewuseraccesstoken("getnotifications") { success, error ->
                return@getnewuseraccesstoken
            }
        } else if (response?.code() == 200) {
            val body = response?.body()
            // The body is read on the calling thread; only parsing and the icon update run on the
            // UI thread.
            val json = body?.string()

            val gson = GsonBuilder().create()


            activity.runOnUiThread {
                val advarray = ArrayList<adv_advertisment>()

                try {
                    val jsonarray = JSONArray(json)
                    for (i in 0..jsonarray.length() - 1) {
                        val jsonob = jsonarray.getJSONObject(i)

                        val amodel = gson.fromJson(jsonob.toString(), adv_advertisment::class.java)
                        // Elements that Gson maps to null are skipped, and a parse error keeps the
                        // elements added before it.
                        if (amodel != null) {
                            advarray.add(amodel)
                        }
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace();
                }

                // An unparsable body leaves the list empty, so the plain icon is shown.
                if (advarray.size > 0) {
                    activity.mymenu?.getItem(0)?.icon = ContextCompat.getDrawable(activity, R.drawable.icon_notifications_active)
                } else {
                    activity.mymenu?.getItem(0)?.icon = ContextCompat.getDrawable(activity, R.drawable.icon_notifications)
                }
            }
        } else {
            response?.body()?.close()
            activity.runOnUiThread {

            }
        }
    }

    /**
     * Network failures leave the icon as it was.
     */
    override fun onFailure(call: Call?, e: IOException?) {}
}
