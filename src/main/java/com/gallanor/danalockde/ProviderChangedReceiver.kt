/*
 * Re-registers geofences for the locks saved in shared preferences whenever a location-provider
 * broadcast arrives while GPS is enabled. onReceive stores the context and throttles through a
 * timestamp kept in SoularCustomClass2. setupregions then parses each saved lock into a Geofence
 * via creategeofencestep1 and hands the collected list to creategeofencestep2. That step checks
 * permissions, submits one GeofencingRequest with a broadcast PendingIntent to GeofenceReceiver,
 * and on success may start OreoGeofenceService. sendnotification posts progress and error messages
 * only when the debug preference is on.
 */
package com.gallanor.danalockde

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.text.Regex

/**
 * Re-adds the saved geofences when the gps provider gets enabled, at most once every 2 seconds,
 * and starts the geofence service once they are added.
 */
class ProviderChangedReceiver: BroadcastReceiver(){
    /**
     * Created in setupregions only after the lock loop finishes; while null, the addGeofences
     * calls below are skipped through the safe calls.
     */
    var mGeofencingClient: GeofencingClient? = null
    /**
     * Cache read by getGeofencePendingIntent so repeated calls return the same PendingIntent.
     */
    private var mGeofencePendingIntent:PendingIntent? = null
    /**
     * Filled by creategeofencestep1 and passed whole to getGeofencingRequest; nothing here clears
     * it.
     */
    var mGeofenceList = mutableListOf<Geofence>()
    /**
     * Set in onReceive before any other work; creategeofencestep1, sendnotification and the
     * PendingIntent code dereference it, so they fail if called before onReceive.
     */
    var mContext: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a null action throws instead of being ignored.
        val action = intent?.action ?: throw NullPointerException()
        if (Regex("android.location.PROVIDERS_CHANGED").matches(action)) {
            mContext = context
            // Throws if the context is null or the service is not a LocationManager.
            val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: throw ClassCastException("null cannot be cast to non-null type android.location.LocationManager")
            // Only the GPS provider counts; a change to another provider while GPS is off does
            // nothing.
            val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (enabled) {
                System.currentTimeMillis()
                if (SoularCustomClass2.lastTimeProviderChanged != null) {
                    val currentTimeProviderChanged = System.currentTimeMillis().toInt()
                    // The stored time is overwritten even when the call is skipped. Example: last
                    // 1000, now 2500 gives 1500, below 2000, so it is skipped and 2500 is stored;
                    // a broadcast at 4000 is skipped again. Bursts therefore keep postponing the
                    // setup.
                    val timeDifference = currentTimeProviderChanged - SoularCustomClass2.lastTimeProviderChanged!!
                    SoularCustomClass2.lastTimeProviderChanged = System.currentTimeMillis().toInt()
                    if (timeDifference >= 2000) {
                        setupregions()
                    }
                } else {
                    // The first broadcast after the shared timestamp is null always runs the
                    // setup.
                    SoularCustomClass2.lastTimeProviderChanged = System.currentTimeMillis().toInt()
                    setupregions()
                }
            }
        }
    }

    fun setupregions() {
        var currentAUlocksInternalList: MutableSet<String> = mutableSetOf<String>()
        // Reads through SoularCustomClass2.mContext rather than the receiver's context, so that
        // shared context must already be set.
        val prefs = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        currentAUlocksInternalList = prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", mutableSetOf<String>())
        // A missing or empty set returns before any geofencing client is created.
        if (currentAUlocksInternalList.isNullOrEmpty()) return
        for (currentlock in currentAUlocksInternalList) {
            sendnotification("ProviderChangedReceiver", "Region to add: " + currentlock, true, System.currentTimeMillis().toInt())
            // Each entry is "id;lat;lng", for example "front;52.5;13.4", which yields id "front",
            // lat 52.5 and lng 13.4. A non-numeric coordinate throws NumberFormatException.
            val locksplit = currentlock.split(";")
            // An entry with fewer than three fields stops the whole method. Geofences already
            // built stay in mGeofenceList, but creategeofencestep2 is never reached.
            if (locksplit.size > 2) {
                creategeofencestep1(locksplit[0], locksplit[1].toDouble(), locksplit[2].toDouble())
            } else {
                sendnotification("ProviderChangedReceiver", "locksplit.size >= 2", true, System.currentTimeMillis().toInt())
                return
            }
        }
        if (currentAUlocksInternalList.isNotEmpty()) {
            mGeofencingClient = LocationServices.getGeofencingClient(SoularCustomClass2.mContext!!)
            creategeofencestep2()
        }
    }

    fun creategeofencestep1 (id: String, lat: Double, longitude: Double) {
        var radius: Float = AC_GeofenceRadiusDefault
        val prefs = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        val iradius = prefs.getInt("com.gallanor.danalockde.geofenceradius", 0)
        // A stored radius of 0 (also the default when unset) keeps AC_GeofenceRadiusDefault; a
        // stored 150 gives 150f metres.
        if (iradius!=0) radius = iradius.toFloat()
        // Each lock fires on both entering and leaving, never expires, and asks for the fastest
        // alert delivery (responsiveness 0 ms).
        mGeofenceList.add(Geofence.Builder()
            .setRequestId(id)
            .setCircularRegion(
                lat,
                longitude,
                radius
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)

            .setNotificationResponsiveness(0)
            .build())
    }

    fun creategeofencestep2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission returns 0 when granted and a negative value when denied, so the
            // sum is 0 only when both fine and coarse location are granted.
            val permissionCheck = SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) +
                    SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            if (permissionCheck == 0) {
                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.addOnSuccessListener(object: OnSuccessListener<Void>{
                    override fun onSuccess(p0: Void?) {
                        // Only this M-and-later success path starts the service.
                        sendnotification("Success", "Geofence added again.", true, System.currentTimeMillis().toInt())
                        //Starting the service
                        startOreoGeofenceService()
                    }
                })?.addOnFailureListener(object:OnFailureListener{
                    override fun onFailure(it:Exception) {
                        // Any failure of the add task is reported with the location-off message.
                        sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, System.currentTimeMillis().toInt())
                    }
                })
            } else {
                sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_nopermission).toString(), false, System.currentTimeMillis().toInt())
            }
        } else {
            //Android versions below M have no runtime permissions.
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.addOnSuccessListener(object: OnSuccessListener<Void>{
                // Below M a successful add only notifies; OreoGeofenceService is not started on
                // this path.
                override fun onSuccess(p0: Void?) {
                    sendnotification("Success", "Geofence added again.", true, System.currentTimeMillis().toInt())
                }
            })?.addOnFailureListener(object:OnFailureListener{
                override fun onFailure(it:Exception) {
                    sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, System.currentTimeMillis().toInt())
                }
            })
        }
    }

    private fun getGeofencingRequest():GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // 0 sets none of the initial-trigger flags, so geofences the device is already inside
            // do not fire at once.
            setInitialTrigger(0)
            addGeofences(mGeofenceList)
        }.build()
    }

    //To add the geofences
    private fun getGeofencePendingIntent(): PendingIntent {
        // Reuse the PendingIntent if we already have it.
        mGeofencePendingIntent?.let { return it }
        val intent = Intent(mContext, GeofenceReceiver::class.java)

        // With request code 0 and FLAG_UPDATE_CURRENT, an equal intent resolves to the same
        // PendingIntent, and its extras are replaced.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun sendnotification(Title:String, Text:String, withtimeaddon:Boolean, notificationId: Int) {
        val prefs = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // Without the debug preference every call returns here, so nothing in this class is shown
        // to the user.
        if (!prefs.getBoolean("com.gallanor.danalockde.debugOn", false)) return
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
        val time = simpleDateFormat.format(Date())
        var messagetoshow = Text
        // With the time add-on, "Region to add: front" becomes "Region to add: front, 14:03:22".
        if (withtimeaddon) messagetoshow += ", "+time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Lower android versions use notifications without a channel.
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Before O the notification uses the default notification sound and the accent colour.
            val builder = Notification.Builder(SoularCustomClass2.mContext)
                .setContentTitle(Title)
                .setContentText(messagetoshow)
                .setSmallIcon(R.drawable.icon_locklog)
                .setColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))
                .setSound(alarmSound)
            val notificationManager = SoularCustomClass2.mContext?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: throw ClassCastException("null cannot be cast to non-null type android.app.NotificationManager")

            // The id comes from the current time, so posts made in different milliseconds appear
            // as separate notifications instead of replacing each other.
            notificationManager.notify(notificationId, builder.build())
        } else {
            // On O and later a notification needs a channel. This uses
            // "com.gallanor.danalockde.news", which is not created here.
            val builder = Notification.Builder(SoularCustomClass2.mContext, "com.gallanor.danalockde.news")
                .setContentTitle(Title)
                .setContentText(messagetoshow)
                .setSmallIcon(R.drawable.icon_locklog)
                .setChannelId("com.gallanor.danalockde.news")
            // Uses the notification manager shared in SoularCustomClass2; if it is null, nothing
            // is posted and no error is raised.
            SoularCustomClass2.notificationManager?.notify(notificationId, builder.build())
        }
    }

    fun startOreoGeofenceService() {
        //Start the service.
        if (!isMyServiceRunning(OreoGeofenceService::class.java, mContext!!)) {
            //On Android Oreo onwards the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intentgeofencereceiver = Intent(mContext, OreoGeofenceService::class.java)
                // A foreground-service start, used only on O and later; on older versions this
                // method starts nothing.
                mContext?.startForegroundService(intentgeofencereceiver)
            }
        }
    }

    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: throw ClassCastException("null cannot be cast to non-null type android.app.ActivityManager")

        // Matches by fully qualified class name and returns on the first running service that
        // matches.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

}
