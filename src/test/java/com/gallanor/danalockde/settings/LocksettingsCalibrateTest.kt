/*
 * Calibrates a V3 lock through its calibration screen. The simulated lock starts with neither
 * point set, and the test taps unlocked, locked and auto-calibrate in turn. After each tap it
 * waits for the lock's matching flag and for the BLE service to go idle, then checks that the lock
 * reports itself calibrated.
 */
package com.gallanor.danalockde.settings

import android.view.View
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.locksettings.LocksettingsCalibrateActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** A V3 lock calibrated from its settings: the unlocked point, the locked point, auto-calibration. */
@RunWith(AppTestRunner::class)
class LocksettingsCalibrateTest {

    @Test
    fun calibratesTheLock() {
        val user = "calibrate1@example.com"
        val serial = "9b:61:86:d5:72:01"
        val lock = SettingsPath.lockOf(user, serial, "C0:9B:61:86:72:01")
        // Both points are cleared first, so each flag the test waits for can only have been set by
        // its own tap.
        lock.unlockedPointSet = false
        lock.lockedPointSet = false
        val settings = SettingsPath.openLoaded(SettingsPath.keychain(user, lock), serial)
        val screen = settings.get()

        SettingsPath.visit(settings, LocksettingsCalibrateActivity::class.java, { SettingsPath.tapRow(screen, "calibrate") }) {
            it.findViewById<View>(R.id.locksettings_calibrate_unlocked).performClick()
            // Waiting for the busy flag to clear keeps the next command from being sent while this
            // one runs.
            SettingsPath.waitFor { lock.unlockedPointSet && !SoularCustomClass2.bluetoothLeEkeyService_busy }
            it.findViewById<View>(R.id.locksettings_calibrate_locked).performClick()
            SettingsPath.waitFor { lock.lockedPointSet && !SoularCustomClass2.bluetoothLeEkeyService_busy }
            it.findViewById<View>(R.id.btn_autocalibrate).performClick()
            SettingsPath.waitFor { lock.autoCalibrated && !SoularCustomClass2.bluetoothLeEkeyService_busy }
            it.findViewById<View>(R.id.btn_back_locksettings_calibrate).performClick()
        }
        assertTrue(lock.isCalibrated)
    }
}
