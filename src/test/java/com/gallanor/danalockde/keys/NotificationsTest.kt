/*
 * Checks the notification paths for a user holding a key. Login registers the push token with the
 * server, and the notifications screen lists the invitation to the lock. A push message handed to
 * the messaging service shows a notification, and logout removes the token. The steps share one
 * login, so their order matters: the token has to be registered before logout can be shown to
 * remove it.
 */
package com.gallanor.danalockde.keys

import android.app.NotificationManager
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
        val user = KeysKit.userOfLock("notif1@example.com", "9b:61:86:d5:7c:01", 0)
        val main = KeysKit.login(user).get()
        // The token is sent to the server after login, so the test waits for it rather than
        // checking it at once.
        AppHost.idleUntil { StubServer.fcmTokensOf(user).contains(AppHost.FCM_TOKEN) }

        // the invitation to the lock is on the notifications screen
        shadowOf(main).clickMenuItem(R.id.rightnav_notifications)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(notifications::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(notifications::class.java, intent).setup().get()
        AppHost.idleUntil { screen.mAdvertisments_array.isNotEmpty() }
        // The user was invited by the owner, so the first entry names the owner's address.
        assertTrue(screen.mAdvertisments_array[0].body.contains("notif1@example.com"))

        // a push message arrives as FCM delivers it
        val push = Bundle().apply {
            // The gcm.n keys are where RemoteMessage reads a notification payload from a Bundle.
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "Gardener unlocked Front door")
        }
        // The service's handler is called directly, so no real delivery by FCM is involved.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { shadowOf(it).contentTitle == "Gardener unlocked Front door" })

        // logging out removes the token
        main.logout()
        // Removing the token is asynchronous, so the test waits until the server holds none for
        // the user.
        AppHost.idleUntil { StubServer.fcmTokensOf(user).isEmpty() }
    }
}
