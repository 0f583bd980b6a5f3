/*
 * An OkHttp callback for the request that LockusersActivity.isassociated() sends. Whatever the
 * outcome, it first hides the activity's loading indicator. A 401 refreshes the token and can
 * retry, while any status other than 200 or 401 shows a toast. A 200 body is parsed as JSON, and
 * its "response" object is mapped with Gson onto ab_isassociated. When that object carries an
 * Airbnb listing id other than "" or "0", the id is passed to activity.getreservations(). Every
 * call into the activity's views is posted with runOnUiThread.
 */
package com.gallanor.danalockde.lockusers

import android.view.View
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.serverresponsehelperclasses.ab_isassociated
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class LockusersActivityIsassociatedCallback(val activity: LockusersActivity ): Callback {

    /**
     * A network failure only clears the loading indicator, with no retry and no message to the
     * user.
     */
    override fun onFailure(call: Call?, e: IOException?) {

        activity.runOnUiThread {
            activity.hideloading()
        }


    }

    override fun onResponse(call: Call?, response: Response?) {

        activity.runOnUiThread {

            activity.hideloading()
        }


        // A 401 means the access token has expired. The token is refreshed and isassociated() is
        // called again only when the refresh succeeded.
        if(response?.code()==401){

            response?.close()
            // refresh the access token, then ask again
            SDUhelperclass.getnewuseraccesstoken("isassociated") { success, _ ->
                if (success) activity.isassociated()
            }


        }
        else if(response?.code()==200){

            // An OkHttp body can be read only once, so the whole text is read here and parsed from
            // this string.
            val stringResponse = response.body()?.string()


            val myGSON = GsonBuilder().create()

            try {
                val jsonobjectcompanies = JSONObject(stringResponse)
                val keyIterator = jsonobjectcompanies.keys()

                // Only the top-level key "response" is used, and all other keys are skipped. If
                // that key is missing, nothing further happens.
                keyIterator.forEach {
                    if(it == "response"){

                        val jsonobjectcompanies2 = jsonobjectcompanies.get(it)


                        // The nested value is turned back into a JSON string so that Gson can map
                        // it onto ab_isassociated.
                        val jsonObject = JSONObject(jsonobjectcompanies2.toString()).toString()

                        val myowners = myGSON.fromJson(jsonObject, ab_isassociated::class.java)



                        activity.runOnUiThread {

                            // getreservations runs only when airbnb and listing_id are non-null
                            // and listing_id is neither "" nor "0".
                            if(myowners?.airbnb?.listing_id != "") {
                                if(myowners?.airbnb?.listing_id!="0") {

                                    myowners?.airbnb?.listing_id?.let { it1 -> activity.getreservations(it1) }
                                }
                            }

                        }


                    }
                }

            }
            catch(ioe: java.io.IOException){
                // Parse failures are only logged. The loading indicator is already hidden, and the
                // user gets no message.
                ioe.printStackTrace()
            }
            catch(je: org.json.JSONException){
                je.printStackTrace()
            }
            catch(je: java.lang.NullPointerException){
                je.printStackTrace()
            }




        }


        else {

            response?.close()
            activity.runOnUiThread {
                Toast.makeText(activity, "Error "+response, Toast.LENGTH_SHORT).show()
            }

        }

    }
}
