package com.gallanor.danalockde.keys

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Switch
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locksettings.LocksettingsSpringActivity
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app saw [lock] and was left (its onStop stores the scan result); its process ended. Started again
 * with the saved login, its scans miss the lock, which is still in range: only the stored scan result knows it.
 */
internal fun storedScanResultOnly(user: String, lock: DmiLockStandIn): MainActivity {
    val first = KeysKit.login(user)
    lock.putInRange()
    AppHost.idleUntil { MainActivity.mAllDevices.isNotEmpty() }
    // Stopping the activity is what stores the scan result; destroying it ends the first run
    // before the process is reset.
    first.pause().stop().destroy()
    // Resetting empties the shared tables, so the second MainActivity cannot reuse the first run's
    // device list.
    KeysKit.freshProcess()
    AppHost.bindBleService() // the new process binds its own service
    // From here scans miss the lock while it stays in range, so only the stored result can lead
    // the app to it.
    lock.unseenByScans()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // The login screen starts MainActivity from the saved login, so its started intent is the one
    // to build from.
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    AppHost.idleUntil { main.findViewById<RecyclerView>(R.id.myrecyclerView).adapter?.itemCount == 1 }
    // One listed row with an empty device table shows that the row comes from the key and not from
    // a new scan.
    assertTrue(MainActivity.mAllDevices.isEmpty())
    return main
}

/** Unlock over Bluetooth from MainActivity's unlock button and the row's status icon. */
@RunWith(AppTestRunner::class)
class BleUnlockTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    private fun loggedLock(user: String, serial: String, mac: String): DmiLockStandIn {
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, serial, "pelratro", "Front door")
        return DmiLockStandIn.fromServer(serial, mac)
    }

    @Test
    fun unlockWithLiveScan() {
        val lock = loggedLock("bleunlock1@example.com", "9b:61:86:d5:77:01", "C0:9B:61:86:D7:01")
        val main = KeysKit.login("bleunlock1@example.com").get()
        lock.putInRange() // the running scan sees its advertisement
        AppHost.idleUntil { MainActivity.mAllDevices.isNotEmpty() }
        main.findViewById<View>(R.id.btn_unlock).performClick()
        AppHost.idleUntil { !lock.locked && KeysKit.logged("9b:61:86:d5:77:01", 2) }
        assertEquals(0, MainActivity.mAllDevices_lockstate["9B:61:86:D5:77:01"])
    }

    @Test
    fun unlockWithoutSpring() {
        val lock = loggedLock("bleunlock3@example.com", "9b:61:86:d5:77:03", "C0:9B:61:86:D7:03")
        // The setting is 1 beforehand and checked again after the unlock, so the unlock without
        // spring must leave it at 1.
        lock.settings[DmiLockStandIn.BRAKE_AND_GO_BACK] = 1
        val main = KeysKit.login("bleunlock3@example.com").get()
        // the user turns on "unlock without spring" for this lock
        val spring = Robolectric.buildActivity(LocksettingsSpringActivity::class.java).setup().get()
        spring.findViewById<Switch>(R.id.switch_unlockwithoutspring).isChecked = true
        lock.putInRange()
        AppHost.idleUntil { MainActivity.mAllDevices_lockstate["9B:61:86:D5:77:03"] == 1 }
        // The double bang fails the test at once if the first row is not laid out.
        val row = main.findViewById<RecyclerView>(R.id.myrecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.lockstatus).performClick()
        AppHost.idleUntil { !lock.locked && KeysKit.logged("9b:61:86:d5:77:03", 2) && lock.settings[DmiLockStandIn.BRAKE_AND_GO_BACK] == 1 }
    }

    @Test
    fun unlockWithStoredScanResult() {
        val user = KeysKit.userOfLock("bleunlock5@example.com", "9b:61:86:d5:77:05", 0)
        val lock = DmiLockStandIn.fromServer("9b:61:86:d5:77:05", "C0:9B:61:86:D7:05")
        val main = storedScanResultOnly(user, lock)
        main.findViewById<View>(R.id.btn_unlock).performClick()
        AppHost.idleUntil { !lock.locked && KeysKit.logged("9b:61:86:d5:77:05", 2) }
    }

    @Test
    fun unlockOfLockOutOfRangeTellsTheUser() {
        val user = KeysKit.userOfLock("bleunlock7@example.com", "9b:61:86:d5:77:07", 0)
        val lock = DmiLockStandIn.fromServer("9b:61:86:d5:77:07", "C0:9B:61:86:D7:07")
        val main = storedScanResultOnly(user, lock)
        // The stored scan result still names the lock, so the app tries to connect and fails once
        // the lock is out of range.
        lock.outOfRange()
        main.findViewById<View>(R.id.btn_unlock).performClick()
        // The failed connection is reported as this toast; idleUntil gets 120 here instead of its
        // default.
        AppHost.idleUntil(120) { ShadowToast.showedToast("could not connect Disconnected") }
    }

    @Test
    fun unlockOfUnseenLockWithoutStoredScanResultTellsTheUser() {
        val user = KeysKit.userOfLock("bleunlock6@example.com", "9b:61:86:d5:77:06", 0)
        val main = KeysKit.login(user).get()
        main.findViewById<View>(R.id.btn_unlock).performClick()
        // There is no wait after the click, so this toast must already be shown when performClick
        // returns.
        assertEquals("dlDevice == null", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unlockWithEmptyKeychainOnlyTellsTheUser() {
        StubServer.seedUser("bleunlock4@example.com", "secret123")
        // With 0, login returns once the keychain list is empty.
        val main = KeysKit.login("bleunlock4@example.com", 0).get()
        main.findViewById<View>(R.id.btn_unlock).performClick()
        assertEquals(main.getString(R.string.emptykeychain), ShadowToast.getTextOfLatestToast())
        // The empty-keychain message leaves the stored preferences in place.
        assertFalse(main.getSharedPreferences("myprefs", Context.MODE_PRIVATE).all.isEmpty())
    }
}
