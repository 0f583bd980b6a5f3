/*
 * Exercises the keypad screens of a V3 lock against simulated lock and keypad devices.
 * keypadScreen seeds a lock holding one PIN and a keypad known to the server, then opens the
 * keypad screen from the lock's settings. The tests add, delete and toggle PIN settings, refuse a
 * short PIN, and on the pairing screen read the keypad's info, link it, unlink it and delete it.
 * Bluetooth work runs asynchronously, so each step waits for the expected device state and for
 * SoularCustomClass2's busy flag to clear before the next one. Every activity started is kept in
 * screens and torn down after the test.
 */
package com.gallanor.danalockde.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.locksettings.LockSettingsDanapadPairingActivity
import com.gallanor.danalockde.locksettings.LocksettingsDanapadActivity
import com.gallanor.stubs.devices.DanapadStandIn
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The keypad screens of a V3 lock: its PIN codes and their settings; pairing a keypad with the lock, its info, its deletion. */
@RunWith(AppTestRunner::class)
class DanapadTest {

    /**
     * Set by keypadScreen; reading it before that call throws.
     */
    private lateinit var lock: DmiLockStandIn
    private lateinit var pad: DanapadStandIn
    /** The keypad screens built, destroyed after the test as Android would (their receivers are process-wide). */
    private val screens = ArrayList<ActivityController<*>>()

    @After
    fun leave() = screens.reversed().forEach { it.pause().stop().destroy() }

    /** A user owning a lock and a keypad, both in range; the lock's keypad screen, its codes loaded. */
    private fun keypadScreen(user: String, lockSerial: String, padSerial: String): LocksettingsDanapadActivity {
        // This lock is given no MAC (null), unlike those in the other settings tests.
        lock = SettingsPath.lockOf(user, lockSerial, null)
        StubServer.seedLockV3(user, padSerial, "danapadv3", "Keypad")
        // Slot 1 is seeded so the list starts with one code, the one shown as 1234.
        lock.pins.pinCodes[1] = byteArrayOf(2, 1, 2, 3, 4)
        pad = DanapadStandIn.fromServer(padSerial, null)
        val settings = SettingsPath.openLoaded(SettingsPath.keychain(user, lock, pad), lockSerial)
        SettingsPath.tapRow(settings.get(), "danapad")
        val screen = SettingsPath.start(settings.get(), LocksettingsDanapadActivity::class.java).also { screens.add(it) }.get()
        // A checked active switch and an idle BLE service mark the codes as read. The failure
        // message lists the codes the screen holds.
        SettingsPath.waitFor({ "codes ${screen.mPinCodesArray.map { it.pinCodeString }}" }) {
            screen.findViewById<Switch>(R.id.switch_danapad_active).isChecked && !SoularCustomClass2.bluetoothLeEkeyService_busy
        }
        return screen
    }

    /** The row at [position] of a list, bound through the screen's own adapter. */
    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    private fun shownPins(screen: LocksettingsDanapadActivity): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.DanapadPINSRecyclerView)
        // Binds every position in turn and reads its PIN text, giving the list in adapter order.
        return (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.row_danapadpins_pin).text.toString() }
    }

    private fun enterPin(screen: LocksettingsDanapadActivity, pin: String) {
        screen.findViewById<View>(R.id.btn_danapad_newpin).performClick()
        // The new-PIN dialog is expected to be a support-library AlertDialog; the cast fails on
        // any other kind.
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        firstEditText(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the positive button posted before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null if there is
     * none.
     */
    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { firstEditText(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    private fun idle() = !SoularCustomClass2.bluetoothLeEkeyService_busy

    @Test
    fun pinCodesListedAddedDeletedAndSet() {
        val screen = keypadScreen("danapad1@example.com", "9b:61:86:d5:86:01", "4e:11:22:33:86:01")
        assertEquals(listOf("1234"), shownPins(screen))

        enterPin(screen, "567890")
        SettingsPath.waitFor { lock.pins.activePinCode(2) != null && idle() }
        // Each digit is stored as one byte, so 567890 becomes 5, 6, 7, 8, 9, 0 in slot 2.
        assertArrayEquals(byteArrayOf(5, 6, 7, 8, 9, 0), lock.pins.activePinCode(2))
        assertEquals(listOf("1234", "567890"), shownPins(screen))

        // Deletes row 0, the seeded code 1234.
        row(screen.findViewById(R.id.DanapadPINSRecyclerView), 0).findViewById<View>(R.id.row_danapadpins_btn_delete).performClick()
        // The message shows the lock's codes as lists, the shown list and the busy state, to
        // locate a stuck step.
        SettingsPath.waitFor({ "lock ${lock.pins.pinCodes.mapValues { it.value.toList() }}, shown ${shownPins(screen)}, busy ${!idle()}" }) {
            lock.pins.activePinCode(1) == null && shownPins(screen) == listOf("567890") && idle()
        }

        screen.findViewById<View>(R.id.switch_danapad_active).performClick()
        // The test expects this toggle to set the value at index 1 to 2.
        SettingsPath.waitFor { lock.pins.pinSettings[1] == 2 && idle() }
        screen.findViewById<View>(R.id.switch_danapad_lockwithoutcode).performClick()
        // The second switch is expected to set the value at index 2 to 1.
        SettingsPath.waitFor { lock.pins.pinSettings[2] == 1 && idle() }
    }

    @Test
    fun tooShortPinRefused() {
        val screen = keypadScreen("danapad2@example.com", "9b:61:86:d5:86:02", "4e:11:22:33:86:02")
        enterPin(screen, "123")
        // A three-digit code is refused with a toast asking for at least four digits.
        assertEquals(screen.getString(R.string.pinmin4), ShadowToast.getTextOfLatestToast())
        // The lock must still hold only the seeded slot.
        assertEquals(setOf(1), lock.pins.pinCodes.keys)
    }

    @Test
    fun keypadPairedInfoUnpairedDeleted() {
        val user = "danapad3@example.com"
        val lockSerial = "9b:61:86:d5:86:03"
        val padSerial = "4e:11:22:33:86:03"
        val screen = keypadScreen(user, lockSerial, padSerial)
        screen.findViewById<View>(R.id.btn_danapad_pairedpad).performClick()
        val pairing = SettingsPath.start(screen, LockSettingsDanapadPairingActivity::class.java).also { screens.add(it) }.get()
        // The pad advertises on every poll, so a scan running at any moment can see it. Found pads
        // are keyed by upper-case serial.
        SettingsPath.waitFor { pad.advertise(); LockSettingsDanapadPairingActivity.mAllInstallableDanaPads.containsKey(padSerial.toUpperCase()) }
        val list = pairing.findViewById<RecyclerView>(R.id.DanapadRecyclerView)
        // Each tap binds row 0 afresh, clicks the given button, then idles the main looper so
        // posted work runs.
        val tap = { button: Int -> row(list, 0).findViewById<View>(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        val linkedTo = { LockSettingsDanapadPairingActivity.danaPad_Lock_Dict[padSerial.toUpperCase()] }

        tap(R.id.row_danapad_btn_getinfo)
        // Before linking, the info reply must leave the dictionary holding the value this wait
        // names.
        SettingsPath.waitFor { linkedTo() == "00:00:00:00:00:00" && idle() }
        tap(R.id.row_danapad_btn_link_unlink)
        SettingsPath.waitFor({ "pad ${pad.pairedSerial}, lock ${lock.pairedSerial}" }) { lock.pairedSerial != null && idle() }
        // Each side ends up holding the other's serial, formatted by hex for comparison.
        assertEquals(padSerial, hex(lock.pairedSerial))
        assertEquals(lockSerial, hex(pad.pairedSerial))
        tap(R.id.row_danapad_btn_getinfo)
        // After linking, the info reply must name the lock, in upper case.
        SettingsPath.waitFor { linkedTo() == lockSerial.toUpperCase() && idle() }

        // Tapped again, the same button unlinks, and both sides must clear their paired serial.
        tap(R.id.row_danapad_btn_link_unlink)
        SettingsPath.waitFor { pad.pairedSerial == null && lock.pairedSerial == null && idle() }

        tap(R.id.row_danapad_btn_settings)
        // The negative button of the settings dialog is the one that deletes the keypad, as the
        // waits after it show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        SettingsPath.waitFor { SettingsPath.serverKey(user, padSerial) == null && idle() }
        assertEquals(pairing.getString(R.string.danapad_deletesuccess),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons, e.g. 0x4e, 0x11 → 4e:11;
     * null stays null.
     */
    private fun hex(b: ByteArray?) = b?.joinToString(":") { String.format("%02x", it) }
}
