/*
 * Runs a started, non-bindable service that keeps location updates coming from both the network
 * and GPS providers, with interval and distance chosen by a stored booster preference. onCreate
 * first makes the service foreground on API 26+ with its own low-importance channel, then
 * registers this object as the listener; onDestroy unregisters it and removes the foreground
 * notification. The listener callbacks are empty, so received locations are not processed here.
 * Registration failures and, in debug mode, destruction are reported through sendnotification.
 */
package com.gallanor.danalockde

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

class OreoGeofenceService : Service(), LocationListener {
    override fun onLocationChanged(location: Location?) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onProviderDisabled(provider: String?) {
    }

    /**
     * Binding is not supported; clients can only start the service.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }

    /**
     * Set in onCreate and only read afterward, so onDestroy checks it for null.
     */
    var locationManager : LocationManager? = null
    val TAG = "OreoGeofenceService"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and re-registers the listeners.
        return Service.START_STICKY
    }

    @RequiresApi(26)
    private fun createNotificationChannel(): String {
        val NOTIFICATION_CHANNEL_ID = "com.gallanor.danalockde.geofenceservice"
        val channelName = "Oreo Geofence Service"
        // Low importance keeps the ongoing service notification silent.
        val importance = NotificationManager.IMPORTANCE_LOW
        val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return NOTIFICATION_CHANNEL_ID
    }

    private fun startForeground() {
        // Only onCreate calls this, and only on API 26+, so a real channel id always replaces the
        // empty default.
        var NOTIFICATION_CHANNEL_ID2 = ""
        if(Build.VERSION.SDK_INT >= 26) {
            NOTIFICATION_CHANNEL_ID2 = createNotificationChannel()
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID2)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_appsettings)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("Oreo Geofence Service..")
                .build()

        // 102 is a fixed non-zero id, so repeated calls update the same foreground notification.
        startForeground(102, notification)
    }

    override fun onCreate() {
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground()
        }

        if(locationManager == null) {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        var myInterval = AC_OreoGeofenceService_INTERVAL
        var myDistance = AC_OreoGeofenceService_DISTANCE

        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // A missing preference counts as 1. For example, 2 selects the _high interval and
        // distance, 0 schedules a stop, and any other value keeps the defaults set above.
        val booster = settings.getInt("com.gallanor.danalockde.oreobooster",1)
        if(booster==1){
            myInterval = AC_OreoGeofenceService_INTERVAL
            myDistance = AC_OreoGeofenceService_DISTANCE
        }
        else if(booster==0){
            // The stop happens only 6 seconds later, so the code below still registers listeners
            // with the default values; onDestroy removes them.
            stopthisservice()
        }
        else if(booster==2){
            myInterval = AC_OreoGeofenceService_INTERVAL_high
            myDistance = AC_OreoGeofenceService_DISTANCE_high
        }

        // Each provider is registered in its own try, so a missing network provider or a missing
        // location permission does not stop the GPS attempt.
        try {
            locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, myInterval, myDistance,
                    this
            )
        }
        catch (ex: IllegalArgumentException) {
            Log.e(TAG, "Network provider does not exist", ex)
            // The notification id comes from the current time, so each failure gets its own
            // notification.
            sendnotification("Network provider does not exist", ex.toString(), true, System.currentTimeMillis().toInt())
        }
        catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
            sendnotification("Fail to request location update", ex.toString(), true, System.currentTimeMillis().toInt())
        }

        try {
            locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, myInterval, myDistance,
                    this
            )
        }
        catch (ex: IllegalArgumentException) {
            Log.e(TAG, "GPS provider does not exist", ex)
            sendnotification("Network provider does not exist2", ex.toString(), true, System.currentTimeMillis().toInt())
        }
        catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
            sendnotification("Fail to request location update2", ex.toString(), true, System.currentTimeMillis().toInt())
        }

    }


    override fun onDestroy() {
        super.onDestroy()

        val settings = getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        // The destroy notice is shown only when the debug preference is true.
        if(settings.getBoolean("com.gallanor.danalockde.debugOn",false)==true){
            sendnotification("OreoGeofenceService", "onDestroy()", true, System.currentTimeMillis().toInt())
        }

        if (locationManager != null) {
            try {
                // Removing the updates for this listener undoes both provider registrations from
                // onCreate.
                locationManager?.removeUpdates(this)
            } catch (ex: Exception) {
                Log.w(TAG, "Failed to remove location listeners, Exception: " + ex)
            }

        }

        if (Build.VERSION.SDK_INT >= 26) {
            // Passing true also removes the notification posted by startForeground.
            stopForeground(true)
        }
    }


    fun stopthisservice(){
        // stop the service after a delay of 6 seconds
        Handler().postDelayed(
                {
                    // Handler() binds to the looper of the calling thread, the main thread when
                    // called from onCreate, and stopSelf runs 6000 ms later.
                    stopSelf()
                }, 6000)
    }

    /**
     * For example, with debugenabled true, Text "onDestroy()" at 14:03:07 becomes "onDestroy(),
     * 14:03:07"; with false the text is shown unchanged.
     */
    fun sendnotification(Title: String, Text: String, debugenabled: Boolean, notificationId: Int)
    {

        val dateFormat = SimpleDateFormat("HH:mm:ss")
        val date = Date()

        var tempS2 = Text
        if(debugenabled==true) {
            tempS2 = Text+", "+ dateFormat.format(date)
        }

        // Before Android O the notification carries its own default sound; from O on, the sound
        // comes from the news channel and the shared manager posts it, or nothing is posted if
        // that manager is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            val noti = Notification.Builder(applicationContext)
                    .setContentTitle(Title)
                    .setContentText(tempS2)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setColor(resources.getColor(R.color.colorAccent))
                    .setSound(defaultSoundUri)
                    .build()

            val notificationManager = applicationContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, noti);

        } else {
            val notification = Notification.Builder(this, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(tempS2)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

            SoularCustomClass2.notificationManager?.notify(notificationId, notification);
        }
    }

}
