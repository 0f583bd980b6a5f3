package com.gallanor.danalockde

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Date

//The geofences are lost after system reboot. Therefore we need this
//BootCompleteReceiver to add them again.
//=======================================================================
class BootCompleteReceiver : BroadcastReceiver() {

    /**
     * Collects one geofence per stored lock during setupregions(). They are all committed together
     * in a single addGeofences request.
     */
    var mGeofenceList = mutableListOf<Geofence>()
    private var mGeofencePendingIntent: PendingIntent? = null
    var mGeofencingClient: GeofencingClient? = null
    var mContext: Context? = null

    //========================================================================================================
    //========================================================================================================
    //Check, if system was rebooted and react accordingly
    //========================================================================================================
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, is ignored. Nothing on this path runs unless the
        // device has just finished booting.
        if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
            //We need our context for the sendnotification function, beside other processeses.
            mContext = context
            //Send a debug notification if the debug notifications are enabled.
            val sharedPref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val debugOn = sharedPref.getBoolean("com.gallanor.danalockde.debugOn", false)
            if (debugOn) {
                // The notification id is the current time in milliseconds cut down to Int. It may
                // be negative, and each call gets its own id, so notifications do not replace each
                // other.
                sendnotification("StartUpBootReceiver", "BOOT_COMPLETED", true, (System.currentTimeMillis().toInt()))
            }

            setupregions()

            //Now the OreoGeofenceService will be started again in Geofencingclient.addGeofences success listener.

            //Reset the widget's reboot flag.
            SoularCustomClass2.widgetwasrunningafterreboot = false
        }
    }
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    fun setupregions() {
        //Prepare the GeofencesList
        //-----------------------------------------------------------

        //Pull all AU lock infos from the AU-locks ID preferences string and save them to HashSet in text format (IDstr;latstr;lngsr)
        var currentAUlocks_ids: Set<String> = HashSet<String>()

        // Read through SoularCustomClass2.mContext rather than the receiver's context. That
        // context must already be set, or this throws.
        val sharedPref = SoularCustomClass2.mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        //		default value used when nothing is stored yet
        var temp = sharedPref.getStringSet("com.gallanor.danalockde.currentAUlocks", HashSet<String>())
        // An empty stored set leaves currentAUlocks_ids empty. Then no geofences are built and no
        // client is created.
        if (temp.isNotEmpty()) {
            currentAUlocks_ids = temp
        }

        //Now create the geofence(s).
        //That function (within the for-loop) will fill up a mGeofenceList (List) to contain all our geofences we need.
        for (i in currentAUlocks_ids){
            // This reads the preferences through the receiver's own context, which onReceive set
            // before calling here.
            val sharedPref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
            val debugOn = sharedPref.getBoolean("com.gallanor.danalockde.debugOn", false)
            if (debugOn) {
                sendnotification("StartUpBootReceiver", "Region to add: $i", true, (System.currentTimeMillis().toInt()))
            }
            val locksplit = i.split(";")
            // At least three fields are needed. Extra fields after lng are ignored.
            if (locksplit.size > 2) {
                creategeofencestep1(locksplit[0], locksplit[1].toDouble(), locksplit[2].toDouble())
            } else {
                sendnotification("StartUpBootReceiver", "locksplit.size >= 2", true, (System.currentTimeMillis().toInt()))
                // A single malformed entry ends the whole setup. Geofences already built from
                // earlier entries are never committed.
                return
            }
        }

        //The following code is now called up after all geofences are packed into the mGeofenceList List,
        //where we inbetween added the single geofences at creategeofencestep1.
        //---------------------------------------------------------------------------------------------
        if (currentAUlocks_ids.isNotEmpty()) {
            // The client is created only after the list is complete, so step 2 always commits the
            // full set.
            mGeofencingClient = LocationServices.getGeofencingClient(SoularCustomClass2.mContext!!)
            creategeofencestep2()
        }
    }
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    fun creategeofencestep1(id: String, lat: Double, lng: Double) {
        //Add (potentially) several single geofenced spots into the Geofencelist
        //-------------------------------------------------------------------------------------------------
        //This function will be repeated several times for each geofence (or "region"/spot) we want to add.
        //They are not commited to the google service yet.

        //Read out the settings (default or user-modified by debug):
        //-------------------------------------------------------------------------------------------------
        val defaultradius = AC_GeofenceRadiusDefault
        val sharedPref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        //		default value used when nothing is stored yet
        var temp = sharedPref.getInt("com.gallanor.danalockde.geofenceradius", 0)
        // A stored value of 0 is treated as "not set", so a radius of exactly 0 can never be
        // chosen.
        var radius: Float = if (temp == 0)
            defaultradius
        else temp.toFloat()
        //Create the geofence
        var geofence = Geofence.Builder()
                // Set the request ID of the geofence. This is a String to identify this
                // geofence.
                .setRequestId(id)

                // Set the circular region of this geofence.
                .setCircularRegion(lat, lng, radius)

                // Set the expiration duration of the geofence (never expires).
                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                // Set the transition types of interest. Alerts are only generated for these transition.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(0)
                // Create the geofence.
                .build()
        // The list is only appended to here. Calling setupregions twice on the same instance would
        // add duplicates.
        mGeofenceList.add(geofence)



    }

    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    fun creategeofencestep2() {
        //Now commit the newly created ones to the google service
        //-------------------------------------------------------------------------------------------------
        //When that function has been called the mGeofenceList could contain several single geofences.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check the location permissions before committing the geofences
            if (SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) +
                    SoularCustomClass2.mContext!!.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == 0){
                //Commit the geofences to the API (REMEMBER: We do this only AFTER the mGeofenceList has been created)
                mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.run {
                    // Geofences added
                    addOnSuccessListener {
                        // This runs asynchronously after the service accepted the geofences.
                        // mContext is still the one set in onReceive.
                        val sharedPref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                        val debugOn = sharedPref.getBoolean("com.gallanor.danalockde.debugOn", false)
                        if (debugOn) {
                            sendnotification("Success", "Geofence added again.", true, (System.currentTimeMillis().toInt()))
                        }
                        //Start OreoGeofenceService here at the earliest, so that the geofences are necessarily available then.
                        startOreoGeofenceService()
                    }
                    // Any failure to add the geofences is reported with the "location off"
                    // message. The cause is not inspected.
                    addOnFailureListener {
                        sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, (System.currentTimeMillis().toInt()))
                    }
                }
            }
            else {
                // This path reports the missing-permission message and commits no geofences.
                sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_nopermission).toString(), false, (System.currentTimeMillis().toInt()))
            }
        }
        else{
            //Commit the geofences to the API (REMEMBER: We do this only AFTER the mGeofenceList has been created)
            mGeofencingClient?.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())?.run {
                // Geofences added
                addOnSuccessListener {
                    // Before Android M no runtime permission check is done. The service is also
                    // not started here, because startOreoGeofenceService only acts on Oreo and
                    // above.
                    val sharedPref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
                    val debugOn = sharedPref.getBoolean("com.gallanor.danalockde.debugOn", false)
                    if (debugOn) {
                        sendnotification("Success", "Geofence added again.", true, (System.currentTimeMillis().toInt()))
                    }
                }
                addOnFailureListener {
                    sendnotification("ERROR", SoularCustomClass2.mContext?.resources?.getString(R.string.reboot_noau_locationoff).toString(), false, (System.currentTimeMillis().toInt()))
                }
            }

        }
    }
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // With an initial trigger of 0, no ENTER event fires right away for a fence the device
            // is already inside. Only later transitions are reported.
            setInitialTrigger(0)
            // Every geofence collected in mGeofenceList goes into one request.
            addGeofences(mGeofenceList)
        }.build()
    }
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    private fun getGeofencePendingIntent(): PendingIntent {
        // Reuse the PendingIntent if we already have it.
        mGeofencePendingIntent?.let { return it }
        // The broadcast goes to GeofenceReceiver with request code 0. FLAG_UPDATE_CURRENT makes
        // later calls return the same PendingIntent, so add and remove refer to the same
        // registration.
        val intent = Intent(mContext, GeofenceReceiver::class.java)
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    fun sendnotification(Title: String, Text: String, includetimestamp: Boolean, notificationId: Int) {
        //We only create Notifications if the debug mode has been set temporarily.
        val sharedPref = mContext!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE)
        //default value used for debugOn when nothing is stored yet
        val debugOn = sharedPref.getBoolean("com.gallanor.danalockde.debugOn", false)
        // Every notification, including error messages, is suppressed unless the debug flag is
        // set.
        if (!debugOn) {
            return
        }
        //=========================
        var text = Text
        // The timestamp has the form "text, 14:05:09". It is appended only when includetimestamp
        // is true.
        val c = SimpleDateFormat("HH:mm:ss")
        val currenttimestamp = c.format(Date())
        if (includetimestamp) {
            text = text + ", " + currenttimestamp
        }
        
        //Notification (normal, non-Oreo)
        //-------------------------------------------------------------------------
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // Before Oreo no channel exists, so the notification is built without one and posted
            // through the context's NotificationManager.
            val notification = Notification.Builder(SoularCustomClass2.mContext)
                    .setContentTitle(Title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setColor(SoularCustomClass2.mContext!!.resources.getColor(R.color.colorAccent))
                    .setSound(alarmSound)
                    .build()
            (SoularCustomClass2.mContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
        }
        //Notification (Oreo)
        //-------------------------------------------------------------------------
        else {
            // On Oreo and above a notification must have a channel, so the "news" channel id is
            // set.
            val notification = Notification.Builder(SoularCustomClass2.mContext, "com.gallanor.danalockde.news")
                    .setContentTitle(Title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.icon_locklog)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()
            // If notificationManager is null, the safe call posts nothing and no error is raised.
            SoularCustomClass2.notificationManager?.notify(notificationId,notification)
        }
    }
    //========================================================================================================
    //========================================================================================================
    //========================================================================================================
    fun startOreoGeofenceService(){
        // The service is started only on Oreo and above, and only when an instance is not already
        // running. That keeps it from being started twice.
        if (!isMyServiceRunning(OreoGeofenceService::class.java, mContext!!) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            val myIntent = Intent(mContext, OreoGeofenceService::class.java)
            // startForegroundService requires the service to call startForeground soon after it
            // starts.
            mContext?.startForegroundService(myIntent)
        }
    }

    /**
     * Looks through the running services and matches on the fully qualified class name.
     */
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE removes the limit on how many running services are listed.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
