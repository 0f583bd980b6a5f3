/*
 * Checks the debug switch on the app settings screen. The test seeds a user on the stub server,
 * reaches MainActivity and opens AppsettingsActivity from the navigation header. Turning the
 * switch on stores true under the debugOn key in "myprefs". A second instance of the screen shows
 * it checked, and turning it off removes the key.
 */
package com.gallanor.danalockde.account

import android.widget.Switch
import android.widget.TextView
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.appsettings.AppsettingsActivity
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The app settings screen, opened from MainActivity's menu: its debug switch, kept in "myprefs". */
@RunWith(AppTestRunner::class)
class AppSettingsTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun debugSwitchIsKeptInThePreferences() {
        val user = newUser("settings")
        StubServer.seedUser(user, "secret123")
        val main = logInToMain(user, "secret123")
        main.findViewById<TextView>(R.id.navigationheader_appsettings).performClick()
        val settings = follow(main, AppsettingsActivity::class.java)
        val switch = settings.findViewById<Switch>(R.id.debugOn_active_switch)
        // The switch must start unchecked; the click below is what turns it on.
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(myprefs().getBoolean("com.gallanor.danalockde.debugOn", false))

        // A new activity instance has to take the switch state from the stored preference, not
        // from the first screen.
        val again = Robolectric.buildActivity(AppsettingsActivity::class.java).setup().get()
        val switch2 = again.findViewById<Switch>(R.id.debugOn_active_switch)
        assertTrue(switch2.isChecked)
        switch2.performClick()
        // Turning the switch off removes the key entirely rather than storing false.
        assertFalse(myprefs().contains("com.gallanor.danalockde.debugOn"))
        again.findViewById<android.view.View>(R.id.btn_back_appsettings).performClick()
        // The back button finishes the activity.
        assertTrue(again.isFinishing)
    }
}
