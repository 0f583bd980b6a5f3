/*
 * Edits a guest's key twice through the edit screen and checks the server after each save. The
 * first pass sets a one-week interval on a child screen, turns watching on and sets an alias. The
 * second pass checks that the screen shows the stored state and survives a leave and return, then
 * turns watching off and clears the alias. Watching and aliases are read back through
 * UsersKit.push commands, and the interval from the lock's user list.
 */
package com.gallanor.danalockde.users

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.lockusers.LockusersActivity
import com.gallanor.danalockde.lockusers.LockusersEdituserActivity
import com.gallanor.danalockde.lockusers.LockusersKeyIntervalActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Editing a lock user: key interval, watching, alias; then stopping to watch and removing the alias. */
@RunWith(AppTestRunner::class)
class EdituserTest {

    /** The guest's edit icon in the list, on to the edit screen with the user's data loaded. */
    private fun edit(users: ActivityController<LockusersActivity>): ActivityController<LockusersEdituserActivity> {
        val list = users.get().findViewById<RecyclerView>(R.id.lockusersrecyclerView)
        UsersKit.rows(list, R.id.row_lockuser_name)
        // Row 1 is the guest's row; its edit icon opens the edit screen.
        val edit = UsersKit.open(users, LockusersEdituserActivity::class.java) {
            list.getChildAt(1).findViewById<View>(R.id.row_lockuser_btn_edit).performClick()
        }
        // Both waits are needed: the user must be loaded, and the latest dialog closed, before any
        // field is read or changed.
        AppHost.idleUntil { edit.get().mlockuser != null }
        AppHost.idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        return edit
    }

    private fun save(edit: LockusersEdituserActivity, alias: String, watch: Boolean) {
        val field = edit.findViewById<EditText>(R.id.btn_LU_alias_value)
        // Calls the field's focus listener as a tap would, before the text is set.
        field.onFocusChangeListener.onFocusChange(field, true)
        field.setText(alias)
        edit.findViewById<Switch>(R.id.switch_LU_notifyme).isChecked = watch
        edit.findViewById<View>(R.id.btn_LU_invite).performClick()
    }

    @Test
    fun intervalWatchAndAlias() {
        val (admin, serial) = UsersKit.adminWithLock()
        val guest = UsersKit.guestOnLock(admin, serial)
        val main = UsersKit.loginToMain(admin, serial)
        val users = UsersKit.openLockusers(main, 2)
        // The arguments watchuserlookup is asked with: the lock and the guest's fbkey.
        val lookup = mapOf("lock" to serial, "usertowatch" to UsersKit.fbkey(guest))

        val edit = edit(users)
        assertEquals(guest.lowercase(), edit.get().findViewById<android.widget.TextView>(R.id.btn_LU_username_value).text.toString())
        UsersKit.visit(edit, LockusersKeyIntervalActivity::class.java, R.id.btn_back_lockusers_keyinterval,
            { edit.get().findViewById<View>(R.id.btn_LU_keyinterval).performClick() }) {
            it.findViewById<View>(R.id.btn_interval_1week).performClick()
        }
        assertEquals(edit.get().getString(R.string.interval_1week), edit.get().findViewById<android.widget.TextView>(R.id.btn_LU_keyinterval_value).text.toString())
        save(edit.get(), "Cleaner", true)
        UsersKit.back(users, edit)
        // One week is stored as 604800, which is 7 × 86400.
        assertEquals("604800", UsersKit.lockUsers(admin, serial)[guest.lowercase()]!!.getString("interval"))
        // The answer is a JSON string: "OK" while the admin watches the guest, and "NO" once the
        // admin no longer does.
        assertEquals("\"OK\"", UsersKit.push(admin, "watchuserlookup", lookup))
        assertEquals("Cleaner", JSONObject(UsersKit.push(admin, "getaliasdict", emptyMap())).getString(UsersKit.fbkey(guest)))

        // again: the screen shows what was stored; stop watching, remove the alias
        AppHost.idleUntil { users.get().findViewById<RecyclerView>(R.id.lockusersrecyclerView).adapter?.itemCount == 2 }
        // Opening the guest's row again reads the stored key back into the screen.
        val again = edit(users)
        assertTrue(again.get().findViewById<Switch>(R.id.switch_LU_notifyme).isChecked)
        assertEquals("Cleaner", again.get().findViewById<EditText>(R.id.btn_LU_alias_value).text.toString())
        again.pause().stop().restart().start().resume() // the user leaves the app and comes back
        save(again.get(), "", false)
        UsersKit.back(users, again)
        // The second pass does not touch the interval, so it must still read 604800 after saving.
        assertEquals("604800", UsersKit.lockUsers(admin, serial)[guest.lowercase()]!!.getString("interval"))
        assertEquals("\"NO\"", UsersKit.push(admin, "watchuserlookup", lookup))
        // An empty alias removes the guest's entry from the alias dictionary.
        assertFalse(JSONObject(UsersKit.push(admin, "getaliasdict", emptyMap())).has(UsersKit.fbkey(guest)))
    }
}
