package com.gallanor.danalockde.keys

import android.content.Intent
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.PelratroAppWidget
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.WidgetService
import com.gallanor.danalockde.locksettings.LocksettingsWidget
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen widget: its unlock and lock clicks run WidgetService against the lock, which reports back. */
@RunWith(AppTestRunner::class)
class WidgetTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    /** Clicks a widget button as the launcher would, runs the service the widget starts, and returns the WIDGET_DONE message. */
    private fun click(action: String): String {
        val app = RuntimeEnvironment.getApplication()
        val before = shadowOf(app).broadcastIntents.size
        app.sendBroadcast(Intent(app, PelratroAppWidget::class.java).setAction(action))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == WidgetService::class.java.name }
        Robolectric.buildService(WidgetService::class.java, start).create().startCommand(0, 1)
        var done: Intent? = null
        AppHost.idleUntil {
            done = shadowOf(app).broadcastIntents.drop(before).lastOrNull { it.action == "WIDGET_DONE" }
            done != null
        }
        return done!!.getStringExtra("msg")!!
    }

    @Test
    fun widgetUnlocksAndLocks() {
        val user = "widget1@example.com"
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, "9b:61:86:d5:7b:01", "pelratro", "Front door")
        val lock = DmiLockStandIn.fromServer("9b:61:86:d5:7b:01", "C0:9B:61:86:DB:01")
        val main = KeysKit.login(user)
        lock.putInRange()
        AppHost.idleUntil { MainActivity.mAllDevices.isNotEmpty() }
        // the user puts the lock on the widget's first place
        Robolectric.buildActivity(LocksettingsWidget::class.java).setup().get().findViewById<View>(R.id.btn_widget_add1).performClick()
        main.pause().stop() // the app leaves the screen; its scan data is saved

        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.widgetunlocked), click("CLICKED_UNLOCK1"))
        assertEquals(false, lock.locked)
        AppHost.idleUntil { !SoularCustomClass2.bluetoothLeEkeyService_busy } // the unlock's link has closed
        assertEquals(app.getString(R.string.widgetlocked), click("CLICKED_LOCK1"))
        assertEquals(true, lock.locked)
        AppHost.idleUntil { KeysKit.logged("9b:61:86:d5:7b:01", 2) && KeysKit.logged("9b:61:86:d5:7b:01", 1) }
    }
}
