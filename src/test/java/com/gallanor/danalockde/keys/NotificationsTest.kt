package com.gallanor.danalockde.keys

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.MyFirebaseMessagingService
import com.gallanor.danalockde.R
import com.gallanor.danalockde.notifications.notifications
import com.gallanor.stubs.server.StubServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notifications: the server's list on the notifications screen, a push message shown, the push token registered and removed. */
@RunWith(AppTestRunner::class)
class NotificationsTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    @Test
    fun inviteListedPushShownTokenRegisteredAndRemoved() {
        val app = RuntimeEnvironment.getApplication()
        // Play services already holds this device's FCM registration token (its instance-id store, one a process,
        // with the no-backup marker it keeps beside it), and the process starts with that store
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|1|*", "fcm-token-n1").commit()
        java.io.File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        com.google.firebase.iid.FirebaseInstanceId::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        KeysKit.freshProcess()
        val user = KeysKit.userOfLock("notif1@example.com", "9b:61:86:d5:7c:01", 0)
        val main = KeysKit.login(user).get()
        AppHost.idleUntil { StubServer.fcmTokensOf(user).contains("fcm-token-n1") }

        // the invitation to the lock is on the notifications screen
        shadowOf(main).clickMenuItem(R.id.rightnav_notifications)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(notifications::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(notifications::class.java, intent).setup().get()
        AppHost.idleUntil { screen.mAdvertisments_array.isNotEmpty() }
        assertTrue(screen.mAdvertisments_array[0].body.contains("notif1@example.com"))

        // a push message arrives as FCM delivers it
        val push = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "Gardener unlocked Front door")
        }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { shadowOf(it).contentTitle == "Gardener unlocked Front door" })

        // logging out removes the token
        main.logout()
        AppHost.idleUntil { StubServer.fcmTokensOf(user).isEmpty() }
    }
}
