/*
 * Drives auto-unlock from outside, as Android and Play services would. GeofenceReceiver gets a
 * transition broadcast, and LocationTrackingService is then run by hand from the start request the
 * app made. A GPS fix near the fence then makes it unlock the lock over Bluetooth, or, with
 * tap-to-unlock set, only post a notification whose action unlocks. Geofences are re-added on
 * boot, on a GPS provider change and on a new radius, each checked against PlayServicesLocation's
 * table. Auto-unlock choices are written straight into myprefs' currentAUlocks and
 * currentAUlocks_ttu sets.
 */
package com.gallanor.danalockde.keys

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.GeofenceReceiver
import com.gallanor.danalockde.LocationTrackingService
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.OreoGeofenceService
import com.gallanor.danalockde.R
import com.gallanor.danalockde.ResetGeofences
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockGeofenceRadiusActivity
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import com.google.android.gms.location.Geofence
import com.gallanor.stubs.devices.PlayServicesLocation
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Auto-unlock: a geofence transition from Play services, the tracking service, the tap-to-unlock action, re-adding geofences. */
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.gms.location"],
    shadows = [PlayServicesLocation.ShadowGeofencingClient::class, PlayServicesLocation.ShadowFusedLocationProviderClient::class])
class AutoUnlockTest {

    /**
     * A getter, so each use asks Robolectric for the current test's application instead of keeping
     * one from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = KeysKit.freshProcess()

    /** A logged-in user whose lock was seen by the app's scan; the app then leaves the screen (its scan data is saved). */
    private fun seenLock(user: String, serial: String, mac: String): DmiLockStandIn {
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, serial, "pelratro", "Front door")
        val lock = DmiLockStandIn.fromServer(serial, mac)
        val main = KeysKit.login(user)
        lock.putInRange()
        // Waits until the scan has recorded the lock; only then is MainActivity paused and
        // stopped.
        AppHost.idleUntil { MainActivity.mAllDevices.isNotEmpty() }
        main.pause().stop()
        return lock
    }

    /** A geofence transition as Play services delivers it: the app's PendingIntent to GeofenceReceiver, with its extras. */
    private fun transition(transition: Int, id: String) {
        // A real Geofence is built and marshalled to bytes, because the geofence_list extra
        // carries each fence in that form for GeofencingEvent to read back. Its request id is the
        // lock's serial in upper case, as the tests pass it.
        val fence = Geofence.Builder().setRequestId(id).setCircularRegion(55.67, 12.56, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall()
        // marshall has already copied the bytes out, so the parcel can be recycled at once.
        parcel.recycle()
        val fillIn = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", Location("fused").apply { latitude = 55.67; longitude = 12.56 })
        // send with fillIn adds the transition, fence list and triggering location to the
        // broadcast for GeofenceReceiver, as the sender of a PendingIntent fills it in.
        PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT).send(app, 0, fillIn)
        // Idling the main looper delivers the broadcast, so any service start it asks for is
        // recorded before the caller looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the service the app asked Android to start last, as Android would; null if none of [cls] was asked for. */
    private fun <T : android.app.Service> runStarted(cls: Class<T>): T? {
        // nextStartedService removes each recorded request as it is read, so requests for other
        // classes passed over in the search are consumed too; a null result means no request for
        // cls remained.
        val start = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == cls.name } ?: return null
        // startCommand with flags 0 and start id 1 runs onStartCommand once, as for a service's
        // first start.
        return Robolectric.buildService(cls, start).create().startCommand(0, 1).get()
    }

    /** The phone's position changes, as the location providers report it. */
    private fun moved() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is 0.0001 degrees off the fence centre on each axis, roughly 11 m north and 6 m
        // east, well inside the 200 m circle; the current time makes it a fresh fix.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.6701; longitude = 12.5601; time = System.currentTimeMillis() })
    }

    @Test
    fun geofenceEnterUnlocksTheLock() {
        val lock = seenLock("autounlock1@example.com", "9b:61:86:d5:7d:01", "C0:9B:61:86:DD:01")
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "9B:61:86:D5:7D:01")
        // An enter transition must have asked for LocationTrackingService; running it is what lets
        // the following location fix reach it.
        assertNotNull(runStarted(LocationTrackingService::class.java))
        moved()
        AppHost.idleUntil { !lock.locked }
    }

    @Test
    fun tapToUnlockNotificationActionUnlocks() {
        val lock = seenLock("autounlock2@example.com", "9b:61:86:d5:7d:02", "C0:9B:61:86:DD:02")
        // tap-to-unlock is on for this lock, as the auto-unlock screen stores it
        app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
            .putStringSet("com.gallanor.danalockde.currentAUlocks_ttu", setOf("9B:61:86:D5:7D:02")).commit()
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "9B:61:86:D5:7D:02")
        runStarted(LocationTrackingService::class.java)
        moved()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 99 is the one this test reads as the tap-to-unlock prompt; its first action
        // holds the unlock PendingIntent.
        AppHost.idleUntil { nm.getNotification(99) != null }
        assertTrue(lock.locked) // it only asks
        lock.dropLink(19) // the lock ends the idle link, as it does when no command comes
        // The action's unlock is sent only after the earlier link has closed and the service's
        // busy flag has cleared.
        AppHost.idleUntil { !SoularCustomClass2.bluetoothLeEkeyService_busy }
        nm.getNotification(99).actions[0].actionIntent.send()
        AppHost.idleUntil { !lock.locked }
        // Once the lock has opened, the prompt is removed.
        assertNull(nm.getNotification(99))
    }

    @Test
    fun bootProviderChangeAndNewRadiusAddGeofencesAgain() {
        // auto-unlock is on for a lock
        app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
            .putStringSet("com.gallanor.danalockde.currentAUlocks", setOf("9B:61:86:D5:7D:03;55.67;12.56")).commit()
        PlayServicesLocation.geofences.clear()
        // the geofence is held by Play services (its stand-in) again, GeofenceReceiver its target
        val handedOver = {
            AppHost.idleUntil { PlayServicesLocation.geofences.containsKey("9B:61:86:D5:7D:03") }
            PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceReceiver::class.java), PendingIntent.FLAG_NO_CREATE)!!.cancel()
            PlayServicesLocation.geofences.clear()
        }
        // Boot is the first of three triggers, each followed by the same check.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        handedOver()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Switching GPS off and then on is the second trigger.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        handedOver()
        // Choosing the 400 radius is the third: it asks for ResetGeofences, which is run here by
        // hand before the check.
        Robolectric.buildActivity(LocksettingsAutounlockGeofenceRadiusActivity::class.java).setup().get().findViewById<View>(R.id.btn_au_radius400).performClick()
        assertNotNull(runStarted(ResetGeofences::class.java))
        handedOver()
    }

    @Test
    fun appStartKeepsTheGeofenceServiceRunning() {
        StubServer.seedUser("autounlock4@example.com", "secret123")
        app.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
            .putStringSet("com.gallanor.danalockde.currentAUlocks", setOf("9B:61:86:D5:7D:04;55.67;12.56")).commit()
        KeysKit.login("autounlock4@example.com", 0)
        val oreo = runStarted(OreoGeofenceService::class.java)!!
        // The geofence service must be in the foreground with notification id 102 and must itself
        // be registered for GPS updates.
        assertEquals(102, shadowOf(oreo).lastForegroundNotificationId)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(oreo))
    }

    @Test
    fun geofenceExitStartsNoUnlock() {
        // With nothing set up, an exit must start no tracking and only post a notification whose
        // title names the fence's id.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "9B:61:86:D5:7D:05")
        assertNull(runStarted(LocationTrackingService::class.java))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { shadowOf(it).contentTitle == "Exiting 9B:61:86:D5:7D:05" })
    }
}
