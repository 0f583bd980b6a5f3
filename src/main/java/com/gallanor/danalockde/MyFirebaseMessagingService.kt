/*
 * Turns Firebase Cloud Messaging notification payloads into local notifications. onMessageReceived
 * forwards only a non-null notification body, and sendnotification shows it as the title: before
 * Android O with the default sound through the system manager, and from O on through the news
 * channel with the manager held by SoularCustomClass2.
 */
package com.gallanor.danalockde

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.data.size

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            if(remoteMessage.notification?.body != null) {
                sendnotification(remoteMessage.notification!!.body!!, this)
            }
        }
    }

    fun sendnotification(msg: String, context: Context?){
        // The id is the low 32 bits of the current milliseconds, so it may be negative, and
        // notifications posted in different milliseconds do not replace each other.
        val notificationId = System.currentTimeMillis().toInt()
        val dateFormat = SimpleDateFormat("HH:mm:ss")
        val date = Date()
        dateFormat.format(date)

        // Both tests compare fixed strings, so gerda_g is always the icon.
        val resourceImageId = if("gerdalock" == "gerdalock"){R.drawable.gerda_g} else{R.drawable.icon_lock};
        val resourceImageId2 = if("gerdalock" == "bks"){R.drawable.bks_outlines} else{resourceImageId};

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            val noti = Notification.Builder(context)
                    .setContentTitle(msg)
                    .setSmallIcon(resourceImageId2)
                    .setSound(defaultSoundUri)
                    .build()

            // Requires a non-null context for the cast.
            val notificationManager = context?.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, noti);

        }
        else {
            val notification = Notification.Builder(context, "com.gallanor.danalockde.news")
                    .setContentTitle(msg)
                    .setSmallIcon(resourceImageId2)
                    .setChannelId("com.gallanor.danalockde.news")
                    .build()

            // From Android O on, the channel decides the sound; a null shared manager skips
            // posting.
            SoularCustomClass2.notificationManager?.notify(notificationId, notification);
        }
    }
}
