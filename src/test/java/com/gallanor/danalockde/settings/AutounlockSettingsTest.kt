/*
 * Walks a lock's auto-unlock settings with Play services' geofencing and fused location classes
 * instrumented and shadowed, so geofences the app registers land in
 * PlayServicesLocation.geofences. The autounlock helper sets location and battery state, opens the
 * loaded settings and starts the auto-unlock screen from its row. The first test turns auto-unlock
 * on, sets radius, timeout and booster, each on its own sub-screen of the expert screen, then
 * picks a beacon. It checks screen texts, shared preferences and started services along the way.
 * The second test shows that with location off the switch falls back and nothing is stored.
 */
package com.gallanor.danalockde.settings

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.OreoGeofenceService
import com.gallanor.danalockde.R
import com.gallanor.danalockde.ResetGeofences
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockActivity
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockBeacon
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockExpertActivity
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockGeofenceRadiusActivity
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockOreoBoosterActivity
import com.gallanor.danalockde.locksettings.LocksettingsAutounlockTimeoutActivity
import com.gallanor.stubs.devices.BeaconStandIn
import com.gallanor.stubs.devices.PlayServicesLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.util.UUID

/** Auto-unlock settings of a lock: the geofence, radius, timeout, Oreo booster and beacon (Play services' location side is a stand-in). */
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.gms.location"],
    shadows = [PlayServicesLocation.ShadowGeofencingClient::class, PlayServicesLocation.ShadowFusedLocationProviderClient::class])
class AutounlockSettingsTest {

    /**
     * A getter, so each read fetches the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The app's own preferences file, read directly to check what the screens saved.
     */
    private val prefs get() = app.getSharedPreferences("myprefs", Context.MODE_PRIVATE)

    /** The lock's settings screen, the phone at a place with its location turned on or off; then the auto-unlock row. */
    private fun autounlock(user: String, serial: String, mac: String, locationOn: Boolean) = run {
        val settings = SettingsPath.openLoaded(SettingsPath.keychain(user, SettingsPath.lockOf(user, serial, mac)), serial)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both providers are enabled in both tests. Only the overall location switch below differs
        // between them.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLocationEnabled(locationOn)
        // A fresh network fix is supplied so the screen has a position. The first test expects it
        // in the stored entry as 55.67;12.56.
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 55.67; longitude = 12.56; time = System.currentTimeMillis() })
        // The app is reported as already exempt from battery optimizations, so that check holds
        // before the screen opens.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        SettingsPath.tapRow(settings.get(), "autounlock")
        // The settings screen is paused and stopped before the auto-unlock activity starts, as
        // when one activity covers another.
        settings.pause().stop()
        SettingsPath.start(settings.get(), LocksettingsAutounlockActivity::class.java)
    }

    @Test
    fun setsGeofenceExpertValuesAndBeacon() {
        // The serial is passed in lower case. Geofence keys and stored entries use the upper-case
        // form, as the assertions show.
        val id = "9B:61:86:D5:A1:01"
        val au = autounlock("ausettings1@example.com", id.toLowerCase(), "C0:9B:61:86:A1:01", locationOn = true)
        val screen = au.get()
        screen.findViewById<Switch>(R.id.autounlock_active_switch).isChecked = true
        screen.findViewById<View>(R.id.btn_locationok).performClick()
        // The geofence is registered asynchronously, so the test polls the shadow's map until the
        // lock's key appears.
        SettingsPath.waitFor { PlayServicesLocation.geofences.containsKey(id) }
        // One entry per lock, made of the id, latitude and longitude joined by semicolons:
        // 9B:61:86:D5:A1:01;55.67;12.56.
        assertEquals(setOf("$id;55.67;12.56"), prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", null))

        // expert: radius, timeout, Oreo booster, each on its own screen
        screen.findViewById<View>(R.id.btn_au_expert).performClick()
        // The auto-unlock screen is paused and stopped before the expert screen starts on top of
        // it.
        au.pause().stop()
        val expert = SettingsPath.start(screen, LocksettingsAutounlockExpertActivity::class.java)
        // Each visit takes the screen class, the click that opens it, and a block run on the
        // opened screen, which picks a value and presses back.
        SettingsPath.visit(expert, LocksettingsAutounlockGeofenceRadiusActivity::class.java, { expert.get().findViewById<View>(R.id.btn_au_advanced_radius).performClick() }) {
            it.findViewById<View>(R.id.btn_au_radius400).performClick()
            it.findViewById<View>(R.id.btn_back_locksettings_au_geofenceradius).performClick()
        }
        SettingsPath.visit(expert, LocksettingsAutounlockTimeoutActivity::class.java, { expert.get().findViewById<View>(R.id.btn_au_timeout).performClick() }) {
            it.findViewById<View>(R.id.btn_au_timeout10).performClick()
            it.findViewById<View>(R.id.btn_back_locksettings_au_timeout).performClick()
        }
        SettingsPath.visit(expert, LocksettingsAutounlockOreoBoosterActivity::class.java, { expert.get().findViewById<View>(R.id.btn_au_advanced_oreobooster).performClick() }) {
            it.findViewById<View>(R.id.btn_ob_high).performClick()
            it.findViewById<View>(R.id.btn_back_locksettings_au_oreobooster).performClick()
        }
        assertEquals("400 m", expert.get().findViewById<TextView>(R.id.txt_au_geofenceradius).text.toString())
        assertEquals("10 min", expert.get().findViewById<TextView>(R.id.txt_au_timeout).text.toString())
        assertEquals(app.getString(R.string.oreobooster_high_short), expert.get().findViewById<TextView>(R.id.txt_au_oreobooster).text.toString())
        // The radius is stored in metres, matching the 400 m label.
        assertEquals(400, prefs.getInt("com.gallanor.danalockde.geofenceradius", 0))
        // The timeout is stored in milliseconds: 10 min is 10 × 60 × 1000 = 600000.
        assertEquals(10 * 60 * 1000, prefs.getInt("com.gallanor.danalockde.AU_timeout", 0))
        // The high booster choice is expected as 2. The default of 1 makes a missing key fail the
        // check.
        assertEquals(2, prefs.getInt("com.gallanor.danalockde.oreobooster", 1))
        // Drains every service start queued so far; the sequence ends at the first null.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        // Only membership is checked, so order and other services do not matter. The message lists
        // all started services.
        assertTrue(started.toString(), started.containsAll(listOf(ResetGeofences::class.java.name, OreoGeofenceService::class.java.name)))
        expert.get().findViewById<View>(R.id.btn_back_locksettings_au_advanced).performClick()
        assertTrue(expert.get().isFinishing)
        // The expert screen is destroyed and the auto-unlock screen restarted, so its beacon row
        // can be tapped.
        expert.pause().stop().destroy()
        au.restart().resume()

        // the beacon: one near and one far in range, the near one listed first and chosen
        BeaconStandIn("D4:6B:00:00:A1:01", UUID.fromString("88BCBF76-F2B4-4BB0-A982-906C16121FF7"), 100, 7).putInRange()
        // An RSSI of -100 makes the second beacon the weaker one, which the test expects to be
        // listed after the first.
        BeaconStandIn("D4:6B:00:00:A1:02", UUID.fromString("88BCBF76-F2B4-4BB0-A982-906C16121FF7"), 100, 8).apply { rssi = -100 }.putInRange()
        SettingsPath.visit(au, LocksettingsAutounlockBeacon::class.java, { screen.findViewById<View>(R.id.txt_beacon).performClick() }) { beacon ->
            SettingsPath.waitFor { beacon.rVLocks.containsAll(listOf("100:7", "100:8")) }
            // The list is expected in signal order, stronger first.
            assertTrue(beacon.rVLocks.indexOf("100:7") < beacon.rVLocks.indexOf("100:8"))
            val rv = beacon.findViewById<RecyclerView>(R.id.installLockRecyclerView)
            // The row is built and bound by hand at the near beacon's index, then clicked to
            // choose it.
            val holder = rv.adapter!!.createViewHolder(rv, 0)
            rv.adapter!!.bindViewHolder(holder, beacon.rVLocks.indexOf("100:7"))
            holder.itemView.performClick()
        }
        assertEquals(screen.getString(R.string.beacon) + ": 100:7", screen.findViewById<TextView>(R.id.txt_beacon).text.toString())
        screen.findViewById<View>(R.id.btn_back_locksettings_au).performClick()
        // The screen is paused before preferences are read; the test expects the beacon choice
        // saved by then.
        au.pause()
        // A beacon entry joins the lock id and the chosen beacon with a semicolon.
        assertEquals(setOf("$id;100:7"), prefs.getStringSet("com.gallanor.danalockde.currentAUlocks_beacon", null))
    }

    /** Auto-unlock turned on while the phone's location is off (not high accuracy): the app says so and sets no geofence. */
    @Test
    fun withoutHighAccuracyLocationNoGeofence() {
        val id = "9B:61:86:D5:A1:02"
        val screen = autounlock("ausettings2@example.com", id.toLowerCase(), "C0:9B:61:86:A1:02", locationOn = false).get()
        screen.findViewById<Switch>(R.id.autounlock_active_switch).isChecked = true
        screen.findViewById<View>(R.id.btn_locationok).performClick()
        // The app's answer is an alert whose message asks for high-accuracy location.
        assertEquals(screen.getString(R.string.autounlocksethighaccuracy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The switch is expected to be turned back off.
        assertFalse(screen.findViewById<Switch>(R.id.autounlock_active_switch).isChecked)
        assertFalse(PlayServicesLocation.geofences.containsKey(id))
        // No stored entry may start with this lock's id; a missing set is read as empty.
        assertFalse(prefs.getStringSet("com.gallanor.danalockde.currentAUlocks", emptySet())!!.any { it.startsWith(id) })
    }
}
