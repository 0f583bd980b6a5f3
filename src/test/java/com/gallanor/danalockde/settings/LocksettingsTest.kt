/*
 * Covers a V3 lock's settings screen. One test loads the values, changes autolock, spring,
 * blocked-to-blocked and time zone on their own screens, and checks that the changes reach the
 * simulated lock and the server once the screen closes. The other tests rename the lock, show the
 * refusal for a user without the configure right, and delete the lock after confirmation. The
 * screen's values are checked as "1;name;value" strings in locksettings_values, the lock through
 * its settings map, and the server through the key record SettingsPath reads.
 */
package com.gallanor.danalockde.settings

import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.Switch
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locksettings.LocksettingsAutoLockActivity
import com.gallanor.danalockde.locksettings.LocksettingsBlockedToBlockedActivity
import com.gallanor.danalockde.locksettings.LocksettingsSpringActivity
import com.gallanor.danalockde.locksettings.LocksettingsTimezone
import com.gallanor.stubs.devices.DmiLockStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.content.DialogInterface
import android.widget.EditText
import com.gallanor.danalockde.locksettings.LocksettingsLocknameActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.junit.runner.RunWith

/** Jobs 1, 2 and 8: the settings of a V3 lock read, changed and saved (the time zone on the server); renaming; deleting. */
@RunWith(AppTestRunner::class)
class LocksettingsTest {

    @Test
    fun loadsSettingsFromLockAndSavesChangedOnes() {
        val user = "settings1@example.com"
        val serial = "9b:61:86:d5:71:01"
        val lock = SettingsPath.lockOf(user, serial, "C0:9B:61:86:71:01")
        val main = SettingsPath.keychain(user, lock)

        val settings = SettingsPath.openLoaded(main, serial)
        val screen = settings.get()
        // The autolock value read from the lock starts at 0.
        assertTrue(screen.locksettings_values.toString(), screen.locksettings_values.contains("1;autolock;0"))

        // Slides the seek bar on the autolock screen to 30; the spring screen below is set the
        // same way to 2.
        SettingsPath.slide(settings, LocksettingsAutoLockActivity::class.java, "autolock", R.id.locksettings_autolock_seekBar, R.id.btn_back_locksettings_al, 30)
        SettingsPath.slide(settings, LocksettingsSpringActivity::class.java, "brake_and_go_back", R.id.locksettings_spring_seekBar, R.id.btn_back_locksettings_spring, 2)
        SettingsPath.visit(settings, LocksettingsBlockedToBlockedActivity::class.java, { SettingsPath.tapRow(screen, "blocked_to_blocked") }) {
            it.findViewById<Switch>(R.id.locksettings_blockedtoblocked_switch).isChecked = true
            it.findViewById<ImageButton>(R.id.btn_back_locksettings_blockedtoblocked).performClick()
        }
        SettingsPath.visit(settings, LocksettingsTimezone::class.java, { SettingsPath.tapRow(screen, "timezone") }) {
            SettingsPath.waitFor { it.display_nameArray.isNotEmpty() }
            // The picker is set to the index of the zone's display name, found through the
            // screen's map from zone id to display name.
            it.findViewById<NumberPicker>(R.id.locksettings_timezone_picker).value =
                it.display_nameArray.indexOf(it.timezonesHashMap["Europe/London"])
            it.findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).performClick()
        }
        // The screen's values show the new autolock before the screen is closed.
        assertTrue(screen.locksettings_values.toString(), screen.locksettings_values.contains("1;autolock;30"))

        // Only after closing are the lock's settings and the server's time zone checked.
        SettingsPath.close(screen)
        assertEquals(30, lock.settings[DmiLockStandIn.AUTO_LATCH])
        assertEquals(2, lock.settings[DmiLockStandIn.BRAKE_AND_GO_BACK])
        assertEquals(1, lock.settings[DmiLockStandIn.BLOCKED_TO_BLOCKED])
        assertEquals("Europe/London", SettingsPath.serverKey(user, serial)!!.getString("timezone"))
    }

    @Test
    fun renamesTheLockOnTheServer() {
        val user = "settings2@example.com"
        val serial = "9b:61:86:d5:71:02"
        val lock = SettingsPath.lockOf(user, serial, "C0:9B:61:86:71:02")
        val settings = SettingsPath.openLoaded(SettingsPath.keychain(user, lock), serial)
        val screen = settings.get()

        SettingsPath.visit(settings, LocksettingsLocknameActivity::class.java, { SettingsPath.tapRow(screen, "lockname") }) {
            it.findViewById<EditText>(R.id.locksettings_lockname_value).setText("Back door")
            it.findViewById<ImageButton>(R.id.btn_back_locksettings_lockname).performClick()
        }
        SettingsPath.close(screen)
        // The server record, as a string, must contain the new name in quotes.
        assertTrue(SettingsPath.serverKey(user, serial).toString().contains("\"Back door\""))
    }

    /** A user without the right to configure the lock taps its name: the app says so, the server's name stays. */
    @Test
    fun userWithoutConfigureRightCannotRename() {
        val owner = "settings3@example.com"
        val serial = "9b:61:86:d5:71:03"
        val lock = SettingsPath.lockOf(owner, serial, "C0:9B:61:86:71:03")
        // A second user of the owner's lock, used because this user lacks the configure right.
        val user = SettingsPath.userOfLock(owner, serial)
        val settings = SettingsPath.openSettings(SettingsPath.keychain(user, lock), serial)
        val screen = settings.get()

        SettingsPath.tapRow(screen, "lockname")
        assertEquals(screen.getString(R.string.nopermission_change_lockname), ShadowToast.getTextOfLatestToast())
        // No rename screen may have been started.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        screen.findViewById<ImageButton>(R.id.btn_back_locksettings).performClick()
        assertTrue(screen.isFinishing)
        // The owner's server record keeps the name Front door.
        assertTrue(SettingsPath.serverKey(owner, serial).toString().contains("\"Front door\""))
    }

    @Test
    fun deletesTheLock() {
        val user = "settings4@example.com"
        val serial = "9b:61:86:d5:71:04"
        val lock = SettingsPath.lockOf(user, serial, "C0:9B:61:86:71:04")
        val screen = SettingsPath.openLoaded(SettingsPath.keychain(user, lock), serial).get()

        SettingsPath.tapRow(screen, "deletelock")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertEquals(screen.getString(R.string.deletequestion), shadowOf(dialog).message)
        // Confirming the dialog deletes the lock; the screen must then finish and the server
        // record must be gone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SettingsPath.waitFor { screen.isFinishing }
        assertEquals(null, SettingsPath.serverKey(user, serial))
    }
}
