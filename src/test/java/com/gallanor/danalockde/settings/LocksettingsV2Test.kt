package com.gallanor.danalockde.settings

import android.content.DialogInterface
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locksettings.LocksettingsRelaisTime1
import com.gallanor.danalockde.locksettings.LocksettingsRelaisTime2
import com.gallanor.danalockde.locksettings.LocksettingsRelaisTime2Delay
import com.gallanor.danalockde.locksettings.LocksettingsSpeedActivity
import com.gallanor.stubs.devices.MwmGattStandIn
import com.gallanor.stubs.server.LockSecrets
import com.gallanor.stubs.server.StubServer
import com.prirevel.devices.models.settings.LockSetting
import com.prirevel.standin.MwmLockStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 8, V2: the speed of a V2 lock and the relay times of a V2 universal module, read over BLE, changed and saved; reset and delete. */
@RunWith(AppTestRunner::class)
class LocksettingsV2Test {

    private fun mwm(owner: String, mac: String, designId: Int, name: String): MwmLockStandIn {
        StubServer.seedLockV2(owner, mac, designId, "v2.2.0", name, null)
        return MwmLockStandIn(mac, LockSecrets.of(mac).slek).also { it.designId = designId }
    }

    @Test
    fun savesSpeedAndRelayTimes() {
        val user = "settingsv2a@example.com"
        SettingsPath.seedUser(user)
        val lock = mwm(user, "D0:AA:BB:CC:72:01", 10, "Back door")
        val module = mwm(user, "D0:AA:BB:CC:72:02", 12, "Gate")
        val main = SettingsPath.keychain(user, MwmGattStandIn(lock), MwmGattStandIn(module))

        // the V2 lock: its speed
        var settings = SettingsPath.openLoaded(main, lock.mac)
        var screen = settings.get()
        // Each entry of locksettings_values has the row's key as its second ';' field, which is
        // the form tapRow matches on.
        assertTrue(screen.locksettings_values.toString(), screen.locksettings_values.contains("1;speed;3"))
        SettingsPath.slide(settings, LocksettingsSpeedActivity::class.java, "speed", R.id.locksettings_speed_seekBar, R.id.btn_back_locksettings_speed, 0)
        SettingsPath.close(screen)
        // Slider progress 0 is stored on the lock as 1, so the stored value is not the raw
        // progress.
        assertEquals(1, lock.settings[LockSetting.SPEED])

        // the universal module: its relay times
        settings = SettingsPath.openLoaded(main, module.mac)
        screen = settings.get()
        assertTrue(screen.locksettings_values.toString(), screen.locksettings_values.contains("0;relay1;3"))
        SettingsPath.slide(settings, LocksettingsRelaisTime1::class.java, "relay1", R.id.locksettings_relaistime1_seekBar, R.id.btn_back_locksettings_relaistime1, 12)
        SettingsPath.slide(settings, LocksettingsRelaisTime2::class.java, "relay2", R.id.locksettings_relaistime2_seekBar, R.id.btn_back_locksettings_relaistime2, 16)
        SettingsPath.slide(settings, LocksettingsRelaisTime2Delay::class.java, "relay2_delay", R.id.locksettings_relaistime2delay_seekBar, R.id.btn_back_locksettings_relaistime2delay, 5)
        // Returning from the child screens updates the list before anything is written, so
        // relay2's progress 16 already reads 90 here.
        assertTrue(screen.locksettings_values.toString(), screen.locksettings_values.contains("0;relay2;90"))
        SettingsPath.close(screen)
        // Progress 12 becomes 30 and 16 becomes 90, while the delay's 5 stays 5.
        assertEquals(30, module.settings[LockSetting.RELAY_1_TIME_ACTIVE])
        assertEquals(90, module.settings[LockSetting.RELAY_2_TIME_ACTIVE])
        assertEquals(5, module.settings[LockSetting.RELAY_2_TIME_DELAY])
    }

    @Test
    fun resetsAndDeletesTheLock() {
        val user = "settingsv2b@example.com"
        SettingsPath.seedUser(user)
        val lock = mwm(user, "D0:AA:BB:CC:72:03", 10, "Side door")
        val screen = SettingsPath.openLoaded(SettingsPath.keychain(user, MwmGattStandIn(lock)), lock.mac).get()

        // The delete row asks for confirmation in an alert dialog; its positive button starts the
        // reset, and the screen finishes once the reset is done.
        SettingsPath.tapRow(screen, "deletelock")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        SettingsPath.waitFor { screen.isFinishing }
        assertEquals("lock was resetted and deleted, OKAY", ShadowToast.getTextOfLatestToast())
        // After the delete, the server's keysOf hook lists nothing under PLCIRS for the user.
        assertEquals(0, SettingsPath.hook("keysOf", user).getJSONArray("PLCIRS").length())
    }
}
