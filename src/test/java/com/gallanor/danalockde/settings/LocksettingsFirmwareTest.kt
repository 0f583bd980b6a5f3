/*
 * Tests the firmware upgrade path. The stub server publishes 0.9.1 while the simulated lock
 * reports 0.8.2, and the settings screen is expected to learn the latest version and its zip URL.
 * The upgrade screen's first button tap puts the lock into its bootloader; once the scan finds it,
 * a second tap downloads the zip and starts the Nordic DFU service with the bootloader's address
 * and the file's path. A second test checks the version comparison used for the upgrade rule.
 */
package com.gallanor.danalockde.settings

import android.view.View
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.latestV3FW
import com.gallanor.danalockde.locksettings.DfuService
import com.gallanor.danalockde.locksettings.LocksettingsActivity
import com.gallanor.danalockde.locksettings.LocksettingsFirmwareupgrade
import com.gallanor.stubs.server.StubServer
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** The latest firmware checked, the lock put in DFU mode, the zip downloaded, Nordic DFU started. */
@RunWith(AppTestRunner::class)
class LocksettingsFirmwareTest {

    @Test
    fun upgradesTheFirmware() {
        val user = "firmware1@example.com"
        val serial = "9b:61:86:d5:73:01"
        val lock = SettingsPath.lockOf(user, serial, "C0:9B:61:86:73:01")
        StubServer.publishFirmware("5", "0.9.1")
        // The version is given as three numbers; the settings values show it as 0.8.2.
        lock.firmwareVersion = intArrayOf(0, 8, 2)
        val settings = SettingsPath.openSettings(SettingsPath.keychain(user, lock), serial)
        val screen = settings.get()
        // Three conditions must hold together: settings loaded, the latest URL ending in the
        // published version, and BLE idle.
        SettingsPath.waitFor {
            screen.loadsettingswassuccessful && LocksettingsActivity.latestFWURL.endsWith("0.9.1.zip") && !SoularCustomClass2.bluetoothLeEkeyService_busy
        }
        assertEquals("0.9.1", latestV3FW)
        assertTrue(screen.locksettings_values.toString(), screen.locksettings_values.contains("1;firmware;0.8.2"))

        SettingsPath.visit(settings, LocksettingsFirmwareupgrade::class.java, { SettingsPath.tapRow(screen, "firmware") }) {
            it.findViewById<View>(R.id.btn_start1).performClick()
            // the lock restarts into its bootloader, which advertises again and again
            SettingsPath.waitFor({ "dfu mode ${lock.dfuMode}, scanning ${it.iscurrentlyscanning}" }) {
                // The bootloader is null until the lock enters DFU mode, so the safe call does
                // nothing until then. After that it advertises on every poll.
                lock.bootloader?.advertise()
                it.dfudevicediscovered
            }
            // The device found must be the bootloader, whose MAC differs from the lock's.
            assertEquals(lock.bootloader.mac, it.mbtDevice!!.address)
            // The same button, tapped again once the bootloader is found, starts the download and
            // the update.
            it.findViewById<View>(R.id.btn_start1).performClick()
            val app = RuntimeEnvironment.getApplication()
            var dfu: android.content.Intent? = null
            // (the services started before, the BLE service among them, are passed over)
            SettingsPath.waitFor { dfu = shadowOf(app).nextStartedService; dfu?.component?.className == DfuService::class.java.name }
            assertEquals(lock.bootloader.mac, dfu!!.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
            // ZipFile throws if the downloaded file is missing or not a zip; the entry count must
            // be above zero.
            ZipFile(File(dfu!!.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!)).use { zip -> assertTrue(zip.size() > 0) }
            it.findViewById<View>(R.id.btn_back_locksettings_firmware).performClick()
        }
    }

    /** The firmware row's upgrade rule: versions compare part by part as numbers. */
    @Test
    fun versionsCompareByTheirNumbers() {
        // Numeric comparison is needed here: 9 < 10 makes 0.9.2 lower, while a string comparison
        // would order them the other way.
        assertTrue(SDUhelperclass.isAlowerthenB("0.9.2", "0.10.1"))
        assertFalse(SDUhelperclass.isAlowerthenB("0.10.1", "0.9.2"))
        // A version with fewer parts is lower when its parts match the start of the longer one.
        assertTrue(SDUhelperclass.isAlowerthenB("0.9", "0.9.1"))
    }
}
