/*
 * Tests lock installation end to end: login, MainActivity's add-lock menu entry, then the install
 * screens, with lock objects in range over Bluetooth and StubServer as the server. InstallKit
 * keeps every ActivityController it builds in one list, so closeScreens can destroy them after
 * each test. next waits for a started intent before building the following screen, so screens have
 * to be followed in the order the app starts them. The tests enroll an MWM lock, enroll and then
 * configure and calibrate a V3 lock, send a blocked lock to the purchase screen, and refuse
 * enrolling without a name.
 */
package com.gallanor.danalockde.install

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.inapppurchase.InAppPurchaseActivity
import com.gallanor.danalockde.installlock.InstallLock1Activity
import com.gallanor.danalockde.installlock.InstallLock2Activity
import com.gallanor.danalockde.installlock.InstallLock3Activity
import com.gallanor.danalockde.installlock.InstallLock4V3Activity
import com.gallanor.danalockde.installlock.InstallLock5V3Activity
import com.gallanor.danalockde.lockusers.InstallLock2Adapter
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.devices.GattHarness
import com.gallanor.stubs.devices.MwmGattStandIn
import com.gallanor.stubs.server.StubServer
import com.prirevel.standin.MwmLockStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random
import org.json.JSONObject

/** The program from its start: login, MainActivity, its menu's "add lock", the install screens. */
internal object InstallKit {

    /**
     * Two lowercase hex digits of a value from 0 to 255; for example 10 gives 0a.
     */
    private fun hex() = "%02x".format(Random.nextInt(256))

    /** A serial (or MAC) no other test of this JVM uses. */
    fun unique(prefix: String) = "$prefix:${hex()}:${hex()}:${hex()}"

    /**
     * Unlike the account helper of the same name, this does not bind the BLE service; startInstall
     * binds it after seeding the user.
     */
    fun freshProcess() {
        AppHost.start()
        GattHarness.enableAdapter() // the phone's Bluetooth is on
    }

    /** The server's keys of a user (B1's body); through reflection, as Gson stands in two class loaders. */
    fun serverKeys(user: String) = JSONObject(StubServer::class.java.getMethod("keysOf", String::class.java).invoke(null, user).toString())

    /**
     * Every screen built through InstallKit, in build order. Since InstallKit is an object, the
     * list is shared by all tests of the JVM, which is why closeScreens clears it.
     */
    private val screens = ArrayList<ActivityController<*>>()

    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        // Some screens start the next one only after a server or Bluetooth answer, hence the wait.
        // peek leaves the intent in place, and the following nextStartedActivity consumes it.
        AppHost.idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // setup brings the activity to resumed; recording its controller lets closeScreens destroy
        // it later.
        return Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }
    }

    /** The test's screens go away (their receivers stay registered otherwise: LocalBroadcastManager outlives a test). */
    fun closeScreens() {
        // Screens a test has already destroyed are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.destroy() }
        screens.clear()
    }

    /** Logs a new user in, opens "add lock" from MainActivity's menu and goes on to the scan screen. */
    fun startInstall(user: String): Triple<ActivityController<MainActivity>, ActivityController<InstallLock1Activity>, ActivityController<InstallLock2Activity>> {
        // The user is seeded before the login screen is built, and the BLE service is bound before
        // any screen exists.
        StubServer.seedUser(user, "secret123")
        AppHost.bindBleService()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().also { screens.add(it) }.get()
        login.findViewById<EditText>(R.id.tf_username).setText(user)
        login.findViewById<EditText>(R.id.tf_password).setText("secret123")
        login.findViewById<View>(R.id.btn_login).performClick()
        val main = next(login, MainActivity::class.java)
        // The add-lock entry is tapped only once MainActivity's list has its adapter, that is,
        // once its start after login has set the list up.
        AppHost.idleUntil { main.get().findViewById<RecyclerView>(R.id.myrecyclerView).adapter != null }
        // performClick returns true only when a click listener ran, so the assert shows that the
        // menu entry is wired.
        assertTrue(main.get().findViewById<NavigationView>(R.id.nav_view).findViewById<View>(R.id.navigationheader_addlock).performClick())
        val one = next(main.get(), InstallLock1Activity::class.java)
        // Each screen left behind is paused and stopped as Android would when covered; tests later
        // restart them to see how they react.
        main.pause().stop()
        one.get().findViewById<Button>(R.id.btn_goahead_installlock1).performClick()
        val two = next(one.get(), InstallLock2Activity::class.java)
        one.pause().stop()
        return Triple(main, one, two)
    }

    /** The scan screen's row of a lock, once the scan (and for a V3 lock the server) has told what it is. */
    fun row(screen: InstallLock2Activity, serial: String, v3: Boolean): InstallLock2Adapter.InstallLock2Holder {
        // An MWM lock only needs to appear in rVLocks. A V3 lock's row is ready only once its
        // device type from the server is in mAllInstallableDevices_V3deviceType.
        AppHost.idleUntil { serial in screen.rVLocks && (!v3 || InstallLock2Activity.mAllInstallableDevices_V3deviceType[serial] != null) }
        val list = screen.findViewById<RecyclerView>(R.id.installLockRecyclerView)
        // Measuring and laying out at 1080 by 1920 binds the visible view holders; a row beyond
        // that area would not be bound, and the cast would then fail on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The row's adapter position is the serial's index in rVLocks.
        return list.findViewHolderForAdapterPosition(screen.rVLocks.indexOf(serial)) as InstallLock2Adapter.InstallLock2Holder
    }

    /** The dialog telling that the lock [serial] is blocked. */
    fun blockedDialog(serial: String): AlertDialog {
        AppHost.idleUntil {
            // The serial is matched ignoring case, since callers pass it lowercase while the app
            // lists it uppercase.
            ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message.toString().contains(serial, true) } == true
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps the locate icon: the lock is connected, identifies itself, and the link ends. */
    fun identify(row: InstallLock2Adapter.InstallLock2Holder, identified: () -> Boolean) {
        row.cellidentify.performClick()
        // Also waiting for the service to be idle ensures that the identify link has ended before
        // the next step opens another one.
        AppHost.idleUntil { identified() && !SoularCustomClass2.bluetoothLeEkeyService_busy }
    }

    /** Taps the row (go on to naming), then names the lock on InstallLock3Activity and taps enroll. */
    fun enroll(two: ActivityController<InstallLock2Activity>, row: InstallLock2Adapter.InstallLock2Holder, name: String): ActivityController<InstallLock3Activity> {
        // Tapping the serial cell, not the locate icon, is what leads on to InstallLock3Activity.
        row.cellserial.performClick()
        val three = next(two.get(), InstallLock3Activity::class.java)
        two.pause().stop()
        three.get().findViewById<EditText>(R.id.txt_installlock3_lockname).setText(name)
        three.get().findViewById<View>(R.id.btn_enroll_installlock3).performClick()
        return three
    }
}

/**
 * Each test runs the whole install flow from login; tearDown destroys every screen InstallKit
 * built.
 */
@RunWith(AppTestRunner::class)
class InstallLockTest {

    @Before
    fun setUp() = InstallKit.freshProcess()

    @After
    fun tearDown() = InstallKit.closeScreens()

    @Test
    fun mwmLockIsIdentifiedEnrolledAndInTheKeychain() {
        val user = "install-mwm-${System.nanoTime()}@example.com"
        // Uppercased, since an MWM lock's row is looked up by its uppercase MAC.
        val mac = InstallKit.unique("D0:AA:BB").uppercase()
        val lock = MwmLockStandIn(mac)
        val (main, one, two) = InstallKit.startInstall(user)
        // The lock comes in range only after the scan screen is open, so that screen's scan is
        // what finds it.
        MwmGattStandIn(lock).putInRange()
        val row = InstallKit.row(two.get(), mac, false)
        // An identifyCount of exactly one shows that one tap caused a single identify.
        InstallKit.identify(row) { lock.identifyCount == 1 }

        val three = InstallKit.enroll(two, row, "Back door")
        AppHost.idleUntil { three.get().isFinishing }
        assertTrue(lock.isEnrolled)
        // Enrolled MWM locks appear under PLCIRS in the server's keys; exactly one entry with the
        // given alias means exactly one enrollment.
        val keys = InstallKit.serverKeys(user).getJSONArray("PLCIRS")
        assertEquals(1, keys.length())
        assertEquals("Back door", keys.getJSONObject(0).getString("alias"))

        // the install screens close one after the other; MainActivity refreshes its keychain
        two.restart()
        assertTrue(two.get().isFinishing)
        one.restart()
        assertTrue(one.get().isFinishing)
        main.restart()
        AppHost.idleUntil { MainActivity.mKeys.any { it.deviceId.equals(mac, ignoreCase = true) } }
    }

    @Test
    fun v3LockIsEnrolledConfiguredAndCalibrated() {
        val user = "install-v3-${System.nanoTime()}@example.com"
        val serial = InstallKit.unique("9b:61:86")
        // The serial has to be known to the server before the scan, since a V3 row waits for the
        // server's device type.
        StubServer.manufacture(serial, "pelratro", null, null)
        val lock = DmiLockStandIn(serial, InstallKit.unique("C0:9B:61").uppercase())
        val (_, _, two) = InstallKit.startInstall(user)
        lock.putInRange()
        val row = InstallKit.row(two.get(), serial.uppercase(), true)
        InstallKit.identify(row) { lock.identified }

        // enrolled and registered; after the keys are fetched its settings are read over Bluetooth
        val three = InstallKit.enroll(two, row, "Front door")
        // For a V3 lock, enrolling goes on to InstallLock4V3Activity instead of just finishing.
        val four = InstallKit.next(three.get(), InstallLock4V3Activity::class.java)
        assertTrue(lock.isEnrolled)
        // V3 keys are listed under keys with a name field, unlike the alias of the MWM entry.
        assertEquals("Front door", InstallKit.serverKeys(user).getJSONArray("keys").getJSONObject(0).getString("name"))
        assertTrue(MainActivity.mKeys.any { it.deviceId.equals(serial, ignoreCase = true) })

        // Setting 3 on the seek bar must reach the lock's BRAKE_AND_GO_BACK setting by the end of
        // the calibration.
        four.get().findViewById<SeekBar>(R.id.installlock4_v3_seekBar).progress = 3
        four.get().findViewById<View>(R.id.btn_continue_installlock4_v3).performClick()
        val five = InstallKit.next(four.get(), InstallLock5V3Activity::class.java)
        four.pause().stop()

        // Nothing is calibrated yet: both points are set on this screen.
        assertFalse(lock.isCalibrated())
        AppHost.idleUntil { !SoularCustomClass2.bluetoothLeEkeyService_busy } // the settings' link has ended
        // The unlocked and then the locked point are each awaited until the lock recorded it and
        // the service is idle again, so each command runs on a link of its own.
        five.get().findViewById<View>(R.id.installlock5_v3_unlocked).performClick()
        AppHost.idleUntil { lock.unlockedPointSet && !SoularCustomClass2.bluetoothLeEkeyService_busy }
        five.get().findViewById<View>(R.id.installlock5_v3_locked).performClick()
        AppHost.idleUntil { lock.lockedPointSet && !SoularCustomClass2.bluetoothLeEkeyService_busy }
        five.get().findViewById<View>(R.id.btn_continue_installlock5_v3).performClick()
        AppHost.idleUntil { five.get().isFinishing }
        assertTrue(lock.isCalibrated())
        assertEquals(3, lock.settings[DmiLockStandIn.BRAKE_AND_GO_BACK])
        // The static flag must be set once the last install screen finishes.
        assertTrue(MainActivity.finishInstallActivities)
    }

    @Test
    fun blockedLockGoesToPurchaseWhichStaysUnpaid() {
        val user = "install-iap-${System.nanoTime()}@example.com"
        val serial = InstallKit.unique("9b:61:87")
        StubServer.manufacture(serial, "pelratro", null, null)
        // The lock is made and then blocked at the server, so tapping its row shows the blocked
        // dialog instead of going on to naming.
        StubServer.blockLock(serial, "not paid")
        val lock = DmiLockStandIn(serial, InstallKit.unique("C0:9B:62").uppercase())
        val (_, _, two) = InstallKit.startInstall(user)
        lock.putInRange()
        val row = InstallKit.row(two.get(), serial.uppercase(), true)

        row.cellserial.performClick()
        // The negative button is the one that leads to InAppPurchaseActivity.
        InstallKit.blockedDialog(serial).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val shop = InstallKit.next(two.get(), InAppPurchaseActivity::class.java)
        // The purchase screen receives the uppercase serial as the only entry of
        // lockstoblockarray.
        assertEquals(arrayListOf(serial.uppercase()), shop.get().lockstoblockarray)

        // buying: no Play store here, the billing answers unpaid and nothing is bought
        val list = shop.get().findViewById<RecyclerView>(R.id.inapppurchaseRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The first product row is tapped; with no purchase made, the shop must stay open after
        // the main looper runs.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shop.get().isFinishing)
        // The shop is destroyed here directly; it was built through next, so closeScreens later
        // skips it as already destroyed.
        shop.pause().stop().destroy()

        // the lock stays blocked: the row leads to the purchase again, never to naming and enrolling
        row.cellserial.performClick()
        InstallKit.blockedDialog(serial).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        InstallKit.next(two.get(), InAppPurchaseActivity::class.java)
        assertFalse(lock.isEnrolled)
    }

    @Test
    fun enrollWithoutANameIsRefused() {
        val user = "install-noname-${System.nanoTime()}@example.com"
        val mac = InstallKit.unique("D0:AA:BC").uppercase()
        val lock = MwmLockStandIn(mac)
        val (_, _, two) = InstallKit.startInstall(user)
        MwmGattStandIn(lock).putInRange()
        // An empty name is refused during the enroll click itself, so the toast is checked before
        // any idling.
        val three = InstallKit.enroll(two, InstallKit.row(two.get(), mac, false), "")
        assertEquals("Please give the lock a name", ShadowToast.getTextOfLatestToast())
        // Idling after the toast lets any queued enroll work run, so the asserts that follow show
        // that none happened.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(lock.isEnrolled)
        assertFalse(three.get().isFinishing)
        // Passes whether the server has no PLCIRS list at all or an empty one.
        assertFalse(InstallKit.serverKeys(user).has("PLCIRS") && InstallKit.serverKeys(user).getJSONArray("PLCIRS").length() > 0)
    }
}
