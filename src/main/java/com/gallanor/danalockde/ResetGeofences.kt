/*
 * Rebuilds geofences for stored locks: it reads the saved lock entries, turns each into a circular
 * geofence, and registers them all in one request with the Play services geofencing client. Each
 * registered geofence points at a broadcast PendingIntent for GeofenceReceiver. onStartCommand
 * must run first, because it copies SoularCustomClass2.mContext into mContext, which most methods
 * dereference with !!. Every outcome schedules stopSelf two seconds later. Progress and errors
 * appear as notifications only when the debugOn preference is set.
 */
package com.gallanor.danalockde

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.text.SimpleDateFormat
import java.util.Date

class ResetGeofences : Service() {
    /**
     * setupregions fills this list through creategeofencestep1, and getGeofencingRequest reads it.
     * Nothing here clears it, so a second onStartCommand on the same instance appends to the
     * entries already added.
     */
    var mGeofenceList = mutableListOf<Geofence>()
    /**
     * Assigned in setupregions only when at least one region exists, which is why
     * creategeofencestep2 calls it with ?.
     */
    var mGeofencingClient: GeofencingClient? = null
    var mContext : Context? = null
    private var mGeofencePendingIntent: PendingIntent? = null

    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * With START_STICKY the system may recreate the service after killing it, and onStartCommand
     * sets mContext again before any region work starts.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        mContext = SoularCustomClass2.mContext
        setupregions()
        return Service.START_STICKY
    }

    fun setupregions() {
        var currentregions: Set<String> = setOf()
        // Each entry is expected to look like "id;latitude;longitude", and a missing set reads as
        // empty.
        currentregions = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getStringSet("com.gallanor.danalockde.currentAUlocks", mutableSetOf())!!
        //user not logged in or no AU locks found, in this case stop the service
        if (currentregions.isEmpty()) stopthisservice()

        // stopthisservice only schedules the stop, so execution goes on here, but an empty set
        // runs neither this loop nor the registration block below.
        for (lock in currentregions) {
            sendnotification("Reset Geofence","Region to add: " + lock, true, System.currentTimeMillis().toInt())
            val locksplit : List<String> = lock.split(";")
            if (locksplit.size > 2) creategeofencestep1(locksplit[0], locksplit[1].toDouble(), locksplit[2].toDouble())
            else {
                sendnotification("Reset Geofence","locksplit.size >= 2", true, System.currentTimeMillis().toInt())
                return
            }
        }
        if (!currentregions.isEmpty()) {
            // The client is created only after every entry has parsed, so the request carries all
            // locks at once.
            mGeofencingClient = LocationServices.getGeofencingClient(SoularCustomClass2.mContext!!)
            creategeofencestep2()
        }
    }


    /**
     * The radius comes from the integer preference geofenceradius, in metres. A stored 150 gives
     * 150f, while 0 or a missing value falls back to AC_GeofenceRadiusDefault.
     */
    fun creategeofencestep1(id : String, lat : Double, lon : Double) {
        //create geofence
        val geofenceradius = if (mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getInt("com.gallanor.danalockde.geofenceradius", 0)!=0)
            mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getInt("com.gallanor.danalockde.geofenceradius", 0).toFloat() else AC_GeofenceRadiusDefault
        // The request id is the lock id, so transition events identify the lock. Both entering and
        // leaving are reported.
        mGeofenceList.add(
            Geofence.Builder().setRequestId(id)
                .setCircularRegion(lat, lon, geofenceradius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(0) //0 triggers immediately
                .build()
        )
    }

    fun creategeofencestep2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // location permissions are granted.
            if (SoularCustomClass2.mContext!!.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) +
                SoularCustomClass2.mContext!!.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_nopermission).toString(), false, System.currentTimeMillis().toInt())
                stopthisservice()
            } else {
                // addGeofences completes asynchronously, so the stop is scheduled from the
                // listeners rather than after this call.
                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.addOnSuccessListener(object :
                    OnSuccessListener<Void?> {
                        override fun onSuccess(v: Void?) {
                            sendnotification("Success", "Geofence added again.", true, System.currentTimeMillis().toInt())
                            // Only this Android M+ success path starts OreoGeofenceService.
                            startOreoGeofenceService()
                            stopthisservice()
                        }
                    })?.addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(it: java.lang.Exception) {
                            sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, System.currentTimeMillis().toInt())
                            stopthisservice()
                        }
                    })
            }
        } else {
            // before Android M location permissions are granted at install time
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.addOnSuccessListener(object :
                OnSuccessListener<Void?> {
                    override fun onSuccess(v: Void?) {
                        sendnotification("Success", "Geofence added again.", true, System.currentTimeMillis().toInt())
                        stopthisservice()
                    }
                })?.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(it: java.lang.Exception) {
                        sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, System.currentTimeMillis().toInt())
                        stopthisservice()
                    }
                })
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, and stopSelf runs 2000 ms later, so
     * code after a call keeps running in the meantime.
     */
    fun stopthisservice() {
        //stop the service after a delay
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                stopSelf()
            }
        }, 2000)
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // 0: no initial trigger when the geofences are added
        builder.setInitialTrigger(0)
        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList)
        return builder.build()
    }

    /**
     * Because request code and target are fixed and FLAG_UPDATE_CURRENT is used, repeated calls
     * resolve to the same system PendingIntent.
     */
    private fun getGeofencePendingIntent(): PendingIntent? {
        if (mGeofencePendingIntent != null) return mGeofencePendingIntent
        val intent = Intent(mContext, GeofenceReceiver::class.java)
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun sendnotification(Title : String, Text : String, timestamp : Boolean, notid : Int) {
        // Nothing is shown unless the debugOn preference is true.
        if (!mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getBoolean("com.gallanor.danalockde.debugOn", false)) return
        //try notification
        val pattern = "HH:mm:ss"
        val simpleDateFormat = SimpleDateFormat(pattern)
        // With timestamp set, "Geofence added again." becomes, for example, "Geofence added
        // again., 14:03:27".
        val outputtext = if (timestamp) Text + ", " + simpleDateFormat.format(Date()) else Text

        // Below Android O, the notification has no channel and sets sound and colour itself. From
        // O on, it uses the "com.gallanor.danalockde.news" channel and is posted through
        // SoularCustomClass2.notificationManager, so nothing is posted while that manager is null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            //old Android
            val notsound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val noti = Notification.Builder(SoularCustomClass2.mContext)
                .setContentTitle(Title)
                .setContentText(outputtext)
                .setSmallIcon(R.drawable.icon_locklog)
                .setColor(resources.getColor(R.color.colorAccent))
                .setSound(notsound)
                .build()
            (SoularCustomClass2.mContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notid, noti)
        } else {
            //new Android
            val noti = Notification.Builder(SoularCustomClass2.mContext, "com.gallanor.danalockde.news")
                .setContentTitle(Title).setContentText(outputtext)
                .setSmallIcon(R.drawable.icon_locklog)
                .setChannelId("com.gallanor.danalockde.news")
                .build()
            SoularCustomClass2.notificationManager?.notify(notid, noti)
        }
    }

    fun startOreoGeofenceService() {
        // The service is started only on Android O or later and only when it is not already
        // running. Android requires a service started with startForegroundService to call
        // startForeground shortly after.
        if (!isMyServiceRunning(OreoGeofenceService::class.java, mContext!!) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val stickyGeofenceReceiver = Intent(mContext, OreoGeofenceService::class.java)
            mContext?.startForegroundService(stickyGeofenceReceiver)
        }
    }

    fun isMyServiceRunning(serviceClass: Class<*>, context : Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE removes the limit on how many running services are returned, and the match
        // is by fully qualified class name.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

}
