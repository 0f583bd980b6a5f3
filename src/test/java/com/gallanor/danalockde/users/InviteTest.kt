/*
 * Invites people through LockusersInviteActivity, each test starting from a fresh admin with a
 * lock. The cases are a new administrator account, a guest without an account who gets a generated
 * name and password shared by intent, and a group picked from the domain list. Each invite is
 * checked against the server through UsersKit after the screen is left with UsersKit.back. The new
 * accounts prove themselves by calling the REST API with their own passwords. The last test checks
 * that mismatched passwords stop the invite on the screen.
 */
package com.gallanor.danalockde.users

import android.content.Intent
import android.widget.EditText
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.lockusers.LockusersActivity
import com.gallanor.danalockde.lockusers.LockusersGroupsindomainActivity
import com.gallanor.danalockde.lockusers.LockusersInviteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Inviting from the lock-users screen: a new admin, a guest with a new account and a link, a group. */
@RunWith(AppTestRunner::class)
class InviteTest {

    /**
     * Logs [admin] in, opens the lock-users screen, and opens the invite screen at access level
     * [level]. Returns both controllers, since back takes both.
     */
    private fun inviteScreen(admin: String, serial: String, rows: Int, level: Int): Pair<ActivityController<LockusersActivity>, ActivityController<LockusersInviteActivity>> {
        val users = UsersKit.openLockusers(UsersKit.loginToMain(admin, serial), rows)
        return users to UsersKit.invite(users, level)
    }

    private fun fillNewAdmin(invite: LockusersInviteActivity, email: String, password: String, confirm: String) {
        invite.findViewById<EditText>(R.id.txt_LU_newadmin_email).setText(email)
        invite.findViewById<EditText>(R.id.txt_LU_newadmin_password).setText(password)
        invite.findViewById<EditText>(R.id.txt_LU_newadmin_passwordconfirm).setText(confirm)
        // Nothing is checked here; the caller decides whether the click should succeed.
        invite.findViewById<android.view.View>(R.id.btn_LU_invite).performClick()
    }

    @Test
    fun newAdmin() {
        val (admin, serial) = UsersKit.adminWithLock()
        val (users, invite) = inviteScreen(admin, serial, 1, R.id.btn_accesslevel_NEWADMIN)
        val newAdmin = UsersKit.unique("new") + "@example.com"
        fillNewAdmin(invite.get(), newAdmin, "adminpass1", "adminpass1")
        UsersKit.back(users, invite)
        // the new account can log in, and is an administrator of the lock
        assertEquals("AL", UsersKit.lockUsers(admin, serial)[newAdmin.lowercase()]!!.getString("role"))
        // The new admin's own password works, and its view of the lock's users includes the
        // inviting admin.
        assertTrue(UsersKit.api(newAdmin, "GET", "/ekey/v3/locks/$serial/users", password = "adminpass1").contains(admin.lowercase()))
    }

    @Test
    fun guestWithNewAccountAndLink() {
        val (admin, serial) = UsersKit.adminWithLock()
        val (users, invite) = inviteScreen(admin, serial, 1, R.id.btn_accesslevel_GUESTWITHOUTACCOUNT)
        invite.get().findViewById<android.view.View>(R.id.btn_LU_invite).performClick()
        // the link shared: the new account's name and password
        val chooser = UsersKit.started(invite.get(), Intent.ACTION_CHOOSER)
        val shared = chooser.extras!!.get(Intent.EXTRA_INTENT) as Intent
        // The shared text must hold the name and the password on its first two lines; fewer lines
        // make the destructuring throw.
        val (name, password) = shared.getStringExtra(Intent.EXTRA_TEXT)!!.split("\n")
        // The generated name begins with the admin's address without '@'.
        assertTrue(name.startsWith(admin.replace("@", "")))
        UsersKit.back(users, invite)
        // The guest's link is keyed by the generated name, lower-cased.
        val link = UsersKit.lockUsers(admin, serial)[name.lowercase()]!!
        assertEquals("U", link.getString("role"))
        assertEquals("0", link.getString("start"))
        // the guest logs in with the shared password and holds a key for the lock
        assertTrue(UsersKit.api(name, "POST", "/ekey/v3/users/$name/keys", "{}", password).contains(serial))
    }

    @Test
    fun groupFromTheDomainList() {
        val (admin, serial) = UsersKit.adminWithLock()
        val group = UsersKit.group(admin, null)
        val (users, invite) = inviteScreen(admin, serial, 1, R.id.btn_accesslevel_GROUP)
        UsersKit.pick(invite, LockusersGroupsindomainActivity::class.java, 1, group)
        assertEquals(group, invite.get().findViewById<android.widget.TextView>(R.id.btn_LU_nametoinvite_value).text.toString())
        invite.get().findViewById<android.view.View>(R.id.btn_LU_invite).performClick()
        UsersKit.back(users, invite)
        // The test sets no interval, and the group's link is expected to carry 86400, one day.
        assertEquals("86400", UsersKit.lockGroups(admin, serial)[group]!!.getString("interval"))
        // The screen's list must reach two items after the invite.
        AppHost.idleUntil { users.get().findViewById<android.support.v7.widget.RecyclerView>(R.id.lockusersrecyclerView).adapter?.itemCount == 2 }
    }

    /** The mistake the invite screen checks for: a new admin's password typed differently twice. Nothing is created. */
    @Test
    fun newAdminPasswordsDiffer() {
        val (admin, serial) = UsersKit.adminWithLock()
        val (_, invite) = inviteScreen(admin, serial, 1, R.id.btn_accesslevel_NEWADMIN)
        val newAdmin = UsersKit.unique("new") + "@example.com"
        fillNewAdmin(invite.get(), newAdmin, "adminpass1", "adminpass2")
        assertEquals(invite.get().getString(R.string.passwordnotmatch), ShadowToast.getTextOfLatestToast())
        // The screen stays open so the user can retype, and the v2 user list shows no account for
        // the address.
        assertFalse(invite.get().isFinishing)
        assertFalse(UsersKit.api(admin, "GET", "/ekey/v2/users").contains(newAdmin))
    }
}
