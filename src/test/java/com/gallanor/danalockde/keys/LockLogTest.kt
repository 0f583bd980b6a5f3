package com.gallanor.danalockde.keys

import android.content.Context
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locklog.locklogActivity
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What a lock operation leaves behind: the lock's log (sendlog), the watchers' push events (sendpushevent), and the log screen with the alias dictionary. */
@RunWith(AppTestRunner::class)
class LockLogTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    @Test
    fun unlockIsLoggedPushedAndShownInTheLog() {
        val owner = "log1@example.com"
        val serial = "9b:61:86:d5:7a:01"
        val guest = KeysKit.userOfLock(owner, serial, 0)
        // the owner watches the guest on this lock, calling the guest "Gardener"
        val fb = { u: String -> u.replace(".", "%2E").uppercase() }
        OkHttpClient().newCall(Request.Builder().url(System.getProperty("lockserver.push.url") + "watchuser")
            .post(RequestBody.create(MediaType.parse("application/json"), "{\"lock\":\"${serial.uppercase()}\",\"usertowatch\":\"${fb(guest)}\"," +
                "\"username\":\"${fb(owner)}\",\"token\":\"${StubServer.accessTokenOf(owner)}\",\"usertowatchalias\":\"Gardener\"}"))
            .build()).execute().close()

        // the guest unlocks over Bluetooth
        val lock = DmiLockStandIn.fromServer(serial, "C0:9B:61:86:DA:01")
        val guestMain = KeysKit.login(guest).get()
        lock.putInRange()
        AppHost.idleUntil { MainActivity.mAllDevices.isNotEmpty() }
        guestMain.findViewById<View>(R.id.btn_unlock).performClick()
        AppHost.idleUntil { KeysKit.logged(serial, 2) && KeysKit.hook("pushEvents", owner) != "[]" }
        val entry = JSONArray(KeysKit.hook("activities", serial)).getJSONObject(0)
        assertEquals(guest, entry.getString("user"))
        // the lock time is the current time in epoch seconds
        assertEquals(System.currentTimeMillis() / 1000.0, entry.getJSONObject("entry").getLong("locktime").toDouble(), 600.0)
        val push = JSONArray(KeysKit.hook("pushEvents", owner)).getJSONObject(0)
        assertEquals("UNLOCK", push.getString("event"))
        assertEquals("Gardener unlocked Front door", push.getString("body"))

        // the guest logs out; the owner logs in and opens the lock's log; the alias dictionary came along with the keys
        guestMain.logout()
        KeysKit.freshProcess()
        val ownerMain = KeysKit.login(owner).get()
        AppHost.idleUntil {
            ownerMain.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.aliasdict", "")!!.contains("Gardener")
        }
        ownerMain.findViewById<View>(R.id.btn_locklog).performClick()
        val intent = shadowOf(ownerMain).nextStartedActivity
        assertEquals(locklogActivity::class.java.name, intent.component!!.className)
        val log = Robolectric.buildActivity(locklogActivity::class.java, intent).setup().get()
        AppHost.idleUntil { log.locklog_values.isNotEmpty() }
        assertTrue(log.locklog_values.any { it.user == guest && it.entry.eventid == 2 })
    }
}
