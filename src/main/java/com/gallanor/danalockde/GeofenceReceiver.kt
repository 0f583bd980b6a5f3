/*
 * Handles geofence enter and exit broadcasts. For each triggering geofence it decrypts the stored
 * key list from shared preferences, finds the alias of the key whose device id matches the
 * geofence request id, and posts a notification unless geofence notifications are switched off. On
 * enter it also starts an asynchronous key download through refreshKeys and starts
 * LocationTrackingService with the request id as the "lock" extra. On exit it stops that service
 * only when the service is running and its current lock equals the request id. The decrypt step in
 * onReceive and refreshKeys both derive the AES key from the dana_blue string resource the same
 * way, so keys written by one can be read by the other.
 */
package com.gallanor.danalockde

import com.tozny.crypto.android.AesCbcWithIntegrity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV2Key
import com.prirevel.keys.DLV3Key

import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // An event with an error is dropped without a notification or any change to the service.
        if (geofencingEvent.hasError()) { return }

        val geofenceTransition = geofencingEvent.geofenceTransition


        // Dwell and any other transition types fall through and do nothing.
        if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)) {

            val triggeringGeofences = geofencingEvent.triggeringGeofences

            // Built once for all triggering geofences, e.g. "Entering A, B", and used as the
            // notification text when no alias matches.
            val geofenceTransitionDetails = getGeofenceTrasitionDetails(geofenceTransition, triggeringGeofences)

            // Each triggering geofence is handled on its own, so one event with two geofences can
            // post two notifications and start the service twice.
            for (i in 0..(triggeringGeofences.size-1)) {
                val requestId = triggeringGeofences.get(i).requestId

                // HERE WE HAVE TO GET FRIENDLY NAMES
                var lockFriendlyName: String? = null

                // context is forced non-null here, so a null context throws before any geofence is
                // handled.
                val prefs = context!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

                val keys: ArrayList<DLKey> = arrayListOf()
                // The empty-string default means nothing is stored yet; keys then stays empty and
                // no alias can be found.
                val mykeysencrypted = prefs.getString("com.gallanor.danalockde.userkeys", "")
                if (mykeysencrypted.length > 0) {

                    // The passphrase is built by reversing the resource string and dropping its
                    // first five characters. It then joins a fixed prefix, the reversed next five
                    // characters and everything after them. This must stay identical to the
                    // derivation in refreshKeys, which writes the value read here.
                    val keyTemp = context.resources.getString(R.string.dana_blue).reversed()
                    val key = keyTemp.removeRange(0, 5)
                    val keypart1 = key.removeRange(0, 5)
                    val keypart2 = key.removeRange(5, key.length).reversed()
                    val secretkey = AesCbcWithIntegrity.keys("LnzPr" + keypart2 + keypart1)
                    val keyDecrypted = AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(mykeysencrypted), secretkey)

                    val tempKeys: ArrayList<DLKey> = arrayListOf()
                    // The two key formats are parsed in separate try blocks, so a payload missing
                    // one array still yields keys from the other; a missing array only logs the
                    // JSONException.
                    try {
                        tempKeys.addAll(DLV2Key.parseJson2DLKeysList(JSONObject(keyDecrypted).getJSONArray("PLCIRS")))
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                    try {
                        tempKeys.addAll(DLV3Key.parseJson3DLKeysList(JSONObject(keyDecrypted).getJSONArray("keys")))
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }

                    // Keys whose device id is "BLOCKEDLOCK" in any letter case are dropped, so
                    // they never supply an alias.
                    for (key in tempKeys) {
                        val checkid = key.deviceId.toUpperCase()
                        if (checkid != "BLOCKEDLOCK") {
                            keys.add(key)
                        }
                    }
                }

                // The comparison ignores case, and if several keys match, the last one's alias
                // wins.
                for (checkkey in keys) {
                    if (requestId.toUpperCase() == checkkey.deviceId.toUpperCase()) {
                        lockFriendlyName = checkkey.alias
                    }
                }

                when (geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        // Runs asynchronously, and the key list used above was read before this
                        // download, so a newly downloaded alias only appears on a later event.
                        refreshKeys(context)
                        if (lockFriendlyName != null) {
                            if (!prefs.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false)) {
                                val msg = context.resources.getString(R.string.entergeofence) + " " + lockFriendlyName
                                sendnotification(msg, requestId, context)
                            }
                        } else {
                            if (!prefs.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false)) {
                                val msg = context.resources.getString(R.string.entergeofence) + " " + requestId
                                sendnotification(geofenceTransitionDetails, requestId, context)
                            }
                        }

                        // HERE WE HAVE TO START SERVICE TO UNLOCK

                        val serviceintent = Intent(context, LocationTrackingService::class.java)
                        // The started service gets the lock to act on from this extra, keyed by
                        // the geofence request id.
                        serviceintent.putExtra("lock", requestId)
                        // From API 26 a receiver must start the service as a foreground service;
                        // below that a plain startService is used.
                        if (Build.VERSION.SDK_INT < 26/*Build.VERSION_CODES.O*/) {
                            context.startService(serviceintent)
                        } else {
                            context.startForegroundService(serviceintent)
                        }

                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> {

                        if (lockFriendlyName != null) {
                            if (!prefs.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false)) {
                                val msg = context.resources.getString(R.string.exitgeofence) + " " + lockFriendlyName
                                sendnotification(msg, requestId, context)
                            }
                        } else {
                            if (!prefs.getBoolean("com.gallanor.danalockde.GeoNotificationsOff", false)) {
                                val msg = context.resources.getString(R.string.exitgeofence) + " " + requestId
                                sendnotification(geofenceTransitionDetails, requestId, context)
                            }
                        }

                        // Stops the service only when it is busy with this same lock, so leaving
                        // one geofence does not end tracking started for another lock.
                        if (isMyServiceRunning(LocationTrackingService::class.java, context)) {
                            if (LocationTrackingService.currentAUlockinLocationTrackingService == requestId) {
                                context.stopService(Intent(context, LocationTrackingService::class.java))
                            }
                        }

                    }
                }
            }
        }

    }

    // Custom method to determine whether a service is running
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        // Scans up to Integer.MAX_VALUE running services and matches on the fully qualified class
        // name.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun sendnotification(msg: String, lock: String, context: Context?) {
        // The current time in milliseconds truncated to Int, plus the lock's hash, is used as the
        // notification id, so notifications for different locks or moments normally get distinct
        // ids and do not replace each other.
        val id = System.currentTimeMillis().toInt() + lock.hashCode()
        val dateformat = SimpleDateFormat("HH:mm:ss")
        val currentDate = dateformat.format(Date())

        // Below API 26 the notification has no channel, uses the default notification sound and
        // goes through the system NotificationManager. From 26 on it goes to the
        // "com.gallanor.danalockde.news" channel through the manager held by SoularCustomClass2,
        // and nothing is posted if that manager is null.
        if (Build.VERSION.SDK_INT < 26/*Build.VERSION_CODES.O*/) {
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val m = Notification.Builder(context)
                    .setContentTitle(msg)
                    .setSmallIcon(R.mipmap.ic_launcher_pelratro_round)
                    .setColor(context!!.resources.getColor(R.color.colorAccent))
                    .setSound(alarmSound)
                    .build()
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(id, m)
        } else {
            val m = Notification.Builder(context, "com.gallanor.danalockde.news")
                    .setContentTitle(msg)
                    .setSmallIcon(R.drawable.ic_launcher_pelratro_round)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()
            SoularCustomClass2.notificationManager?.notify(id, m)
        }

    }

    /**
     * Joins the request ids of all triggering geofences after a direction word; enter with ids "A"
     * and "B" gives "Entering A, B".
     */
    private fun getGeofenceTrasitionDetails(geoFenceTransition: Int,triggeringGeofences: List<Geofence>): String {
        // get the ID of each geofence triggered
        val triggeringGeofencesList: ArrayList<String> = arrayListOf()

        for (geofence in triggeringGeofences) {
            triggeringGeofencesList.add(geofence.requestId)
        }

        var status: String? = null
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            status = "Entering "
        else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            status = "Exiting "
        // Callers pass only enter or exit, so status is set; any other transition would throw on
        // the !! here.
        return status!! + TextUtils.join( ", ",  triggeringGeofencesList)
    }

    /**
     * Downloads the user's keys from the server and stores them, encrypted, under the same
     * preference key that onReceive reads. A stored username and an encrypted access token are
     * both required; if either is empty it returns without a request.
     */
    fun refreshKeys(context: Context) {
        val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

        // HERE WE CHECK IF WE HAVE A USERNAME STORED, IF NOT WE'LL NOT DOWNLOAD THE KEYS
        val username = prefs.getString("com.gallanor.danalockde.userusername", "")
        if (username.length > 0) {

            val mytoken = prefs.getString("com.gallanor.danalockde.usertoken", "")
            if (mytoken.length > 0) {

                val keyTemp = context.resources.getString(R.string.dana_blue).reversed()
                val key = keyTemp.removeRange(0, 5)
                val keypart1 = key.removeRange(0, 5)
                val keypart2 = key.removeRange(5, key.length).reversed()
                val secretkey = AesCbcWithIntegrity.keys("LnzPr" + keypart2 + keypart1)

                val payloaddecrypt = AesCbcWithIntegrity.CipherTextIvMac(mytoken)
                val temptoken = AesCbcWithIntegrity.decryptString(payloaddecrypt,secretkey).toString()
                // Seconds since boot, sent in the request body as "time".
                var temptime: Long = SystemClock.elapsedRealtime()/1000

                // instantiate the HTTP client
                val client = OkHttpClient()
                // All whitespace is stripped from the username before it is URL-encoded into the
                // path, so "Ann Lee" becomes "AnnLee".
                val username2 = username.replace("\\s".toRegex(), "")

                val map = mapOf("grant_type" to "client_credentials", "time" to temptime)
                val jsonObject = JSONObject(map)
                val bodyJSON = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())

                val request = Request.Builder()
                        .url(danaserver + "/ekey/v2/users/" + URLEncoder.encode(username2, "UTF-8") + "/keys")
                        .post(bodyJSON)
                        .addHeader("Authorization", "Bearer " + temptoken)
                        .build()

                // enqueue runs the call on a background thread, so refreshKeys returns at once and
                // the callbacks run off the main thread. A failed call is ignored and leaves the
                // stored keys unchanged.
                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // The body is read once before the status check and is only used on a 200
                        // response.
                        val myResponse = response?.body()?.string()
                        if (response?.code() == 200) {

                            val keyTemp = context.resources.getString(R.string.dana_blue).reversed()
                            val key = keyTemp.removeRange(0, 5)
                            val keypart1 = key.removeRange(0, 5)
                            val keypart2 = key.removeRange(5, key.length).reversed()
                            val secretkey = AesCbcWithIntegrity.keys("LnzPr" + keypart2 + keypart1)
                            // The response is re-encrypted with the same derived key so onReceive
                            // can decrypt it later.
                            val mykeysencrypted = AesCbcWithIntegrity.encrypt(myResponse,secretkey).toString()

                            val prefs = context.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                            val modifiedPrefs = prefs.edit()
                            modifiedPrefs.putString("com.gallanor.danalockde.userkeys", mykeysencrypted)
                            // commit writes synchronously, which happens on the callback's
                            // background thread rather than the main thread.
                            modifiedPrefs.commit()

                            println("_:_:_ KEYS DOWNLOADED AFTER GEO ENTER")

                        } else if (response?.code() == 401) {
                            // ALT HIER KÖNNEN WIR DAS TOKEN ERNEUERN UND DANN DIE KEYS NOCHMAL HERUNTERLADEN
                            SDUhelperclass.getnewuseraccesstoken("refreshKeys", fun(success: Boolean, Nachricht: String) {
                                // The download is repeated only when the token refresh reports
                                // success; otherwise the 401 ends the attempt.
                                if (success) {
                                    refreshKeys(context)
                                }
                            })
                        }
                    }
                })
            }
        }

    }

}
