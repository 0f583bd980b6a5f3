package com.gallanor.danalockde.keys

import android.support.v7.widget.RecyclerView
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Lock over Bluetooth from MainActivity's lock button, with a live scan and with the stored scan result. */
@RunWith(AppTestRunner::class)
class BleLockTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    @Test
    fun lockWithLiveScan() {
        StubServer.seedUser("blelock1@example.com", "secret123")
        StubServer.seedLockV3("blelock1@example.com", "9b:61:86:d5:78:01", "pelratro", "Front door")
        val lock = DmiLockStandIn.fromServer("9b:61:86:d5:78:01", "C0:9B:61:86:D8:01")
        lock.locked = false
        val main = KeysKit.login("blelock1@example.com").get()
        lock.putInRange()
        // the lock advertises again and again, as a real one does
        AppHost.idleUntil { lock.advertise(); MainActivity.mAllDevices_lockstate["9B:61:86:D5:78:01"] == 0 }
        main.findViewById<View>(R.id.btn_lock).performClick()
        AppHost.idleUntil { lock.locked && KeysKit.logged("9b:61:86:d5:78:01", 1) }
        // The app's state table is keyed by the uppercase serial while server calls use lowercase;
        // after locking the entry reads 1.
        assertEquals(1, MainActivity.mAllDevices_lockstate["9B:61:86:D5:78:01"])
    }

    @Test
    fun lockWithStoredScanResult() {
        val user = KeysKit.userOfLock("blelock2@example.com", "9b:61:86:d5:78:02", 0)
        val lock = DmiLockStandIn.fromServer("9b:61:86:d5:78:02", "C0:9B:61:86:D8:02")
        lock.locked = false
        val main = storedScanResultOnly(user, lock)
        main.findViewById<View>(R.id.btn_lock).performClick()
        AppHost.idleUntil { lock.locked && KeysKit.logged("9b:61:86:d5:78:02", 1) }
    }

}
