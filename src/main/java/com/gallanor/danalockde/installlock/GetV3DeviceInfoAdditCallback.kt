/*
 * Handles the HTTP reply to a device-info query for nearby locks. On 200 the body is parsed with
 * Gson into mc_V3isenrolled. Each device's enrolled flag and product name are stored in the
 * activity's shared maps, keyed by upper-cased serial number, and then the install list is
 * rebuilt. On 401 it asks SDUhelperclass for a new access token and, on success, repeats
 * getV3DeviceInfo_addit. Other codes and network failures are only printed.
 */
package com.gallanor.danalockde.installlock

import com.google.gson.GsonBuilder
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.serverresponsehelperclasses.mc_V3isenrolled

import android.widget.Toast

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetV3DeviceInfoAdditCallback(private val activity: InstallLock2Activity) : Callback {
    override fun onResponse(call: Call?, response: Response?) {
        // The body is read on the OkHttp thread before switching to the UI thread, and an OkHttp
        // body can be consumed only once.
        val body = response?.body()?.string()
        activity.runOnUiThread {
        when {
            response?.code() == 200 -> {
                val gsonBuilder = GsonBuilder()
                val gson = gsonBuilder.create()
                val response_isenrolled = gson.fromJson(body, mc_V3isenrolled::class.java)
                for (item in response_isenrolled.devices) {
                    if (item.enrolled == true) {
                        InstallLock2Activity.mAllInstallableDevices_isEnrolled[item.serial_number!!.toUpperCase()] = true
                    } else if (item.enrolled == false) {
                        InstallLock2Activity.mAllInstallableDevices_isEnrolled[item.serial_number!!.toUpperCase()] = false
                    }
                    InstallLock2Activity.mAllInstallableDevices_V3deviceType[item.serial_number!!.toUpperCase()] = item.product.name
                }

                // This runs only after every device in the reply has been stored, so the rebuilt
                // list sees them all.
                activity.createInstallLockList()
            }
            response?.code() == 401 -> {
                SDUhelperclass.getnewuseraccesstoken("getV3DeviceInfo_addit", {success, error_message ->
                    activity.runOnUiThread{
                        when {
                            success -> activity.getV3DeviceInfo_addit()
                            else -> {
                                val toast: Toast = Toast.makeText(activity, error_message, Toast.LENGTH_LONG)
                                toast.show()
                            }
                        }
                    }
                })
            }
            else -> println("error " + response?.code() + " while lock discovery")
        }
        }
    }

    override fun onFailure(call: Call?, e: IOException?) {
       // This runs off the UI thread, and no retry or UI update follows.
       println("onFailure " + e + " while lock discovery")
    }
}
