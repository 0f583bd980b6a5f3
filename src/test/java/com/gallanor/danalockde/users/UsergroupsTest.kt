package com.gallanor.danalockde.users

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.useraccount.addusertogroup
import com.gallanor.danalockde.useraccount.editusergroup
import com.gallanor.danalockde.useraccount.useraccount
import com.gallanor.danalockde.useraccount.usergroups
import com.gallanor.danalockde.useraccount.usersindomain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** User groups and the users of the domain, from the user account screen (the drawer's header). */
@RunWith(AppTestRunner::class)
class UsergroupsTest {

    private fun domainUser(admin: String): String {
        val u = UsersKit.unique("mem") + "@example.com"
        UsersKit.api(admin, "POST", "/ekey/v2/users/$u", "{\"password\":\"${UsersKit.PASSWORD}\",\"role\":\"U\"}")
        return u
    }

    /** MainActivity's drawer header, on to the user account screen. */
    private fun account(main: MainActivity): ActivityController<useraccount> {
        main.findViewById<View>(R.id.navigationheader_useraccount).performClick()
        return UsersKit.follow(main, useraccount::class.java)
    }

    private fun list(a: android.app.Activity, id: Int, rows: Int, text: Int): RecyclerView {
        val rv = a.findViewById<RecyclerView>(id)
        AppHost.idleUntil { rv.adapter?.itemCount == rows }
        UsersKit.rows(rv, text)
        return rv
    }

    private fun members(admin: String, group: String): Set<String> =
        JSONObject(UsersKit.api(admin, "GET", "/ekey/v2/groups/$group")).getJSONObject("members").keys().asSequence().map { it.lowercase() }.toSet()

    @Test
    fun groupsCreateEditMembersRenameDelete() {
        val (admin, serial) = UsersKit.adminWithLock()
        val (u1, u2) = domainUser(admin) to domainUser(admin)
        val group = UsersKit.group(admin, null, u1)
        val account = account(UsersKit.loginToMain(admin, serial))
        val groups = UsersKit.open(account, usergroups::class.java) { account.get().findViewById<View>(R.id.btn_usergroups_useraccount).performClick() }
        list(groups.get(), R.id.usergroups_recyclerView, 1, R.id.row_usergroups_name)

        // a new group, named in the dialog
        val created = UsersKit.unique("new")
        groups.get().findViewById<View>(R.id.btn_add_usergroups).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(created)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var rv = list(groups.get(), R.id.usergroups_recyclerView, 2, R.id.row_usergroups_name)
        assertTrue(UsersKit.api(admin, "GET", "/ekey/v2/groups").contains(created))

        // the first group: its members, one added, one removed, then renamed
        val names = (0 until 2).map { rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.row_usergroups_name).text.toString() }
        val edit = UsersKit.open(groups, editusergroup::class.java) {
            rv.getChildAt(names.indexOf(group)).findViewById<View>(R.id.row_usergroups_btn_edit).performClick()
        }
        list(edit.get(), R.id.useraccount_usersindomain_recyclerView, 1, R.id.row_usersindomainwithdelete_name)
        val add = UsersKit.open(edit, addusertogroup::class.java) { edit.get().findViewById<View>(R.id.btn_add_usertogroup).performClick() }
        val domain = list(add.get(), R.id.addusertogroup_recyclerView, 2, R.id.row_usersindomainwithdelete_name)
        val row = (0 until 2).first { domain.getChildAt(it).findViewById<android.widget.TextView>(R.id.row_usersindomainwithdelete_name).text.toString().equals(u2, true) }
        domain.getChildAt(row).findViewById<View>(R.id.btn_addthisuser).performClick()
        AppHost.idleUntil { members(admin, group).contains(u2.lowercase()) }
        add.get().findViewById<View>(R.id.btn_back_addusertogroup).performClick()
        UsersKit.back(edit, add)
        val inGroup = list(edit.get(), R.id.useraccount_usersindomain_recyclerView, 2, R.id.row_usersindomainwithdelete_name)
        val r1 = (0 until 2).first { inGroup.getChildAt(it).findViewById<android.widget.TextView>(R.id.row_usersindomainwithdelete_name).text.toString().equals(u1, true) }
        inGroup.getChildAt(r1).findViewById<View>(R.id.row_usersindomainwithdelete_btn_delete).performClick()
        list(edit.get(), R.id.useraccount_usersindomain_recyclerView, 1, R.id.row_usersindomainwithdelete_name)
        val renamed = UsersKit.unique("ren")
        edit.get().findViewById<EditText>(R.id.btn_editusergroup_name_value).setText(renamed)
        edit.get().findViewById<View>(R.id.btn_back_editusergroup).performClick()
        UsersKit.back(groups, edit)
        assertEquals(setOf(u2.lowercase()), members(admin, renamed))

        // the new group deleted
        rv = list(groups.get(), R.id.usergroups_recyclerView, 2, R.id.row_usergroups_name)
        val names2 = (0 until 2).map { rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.row_usergroups_name).text.toString() }
        assertTrue(names2.contains(renamed))
        rv.getChildAt(names2.indexOf(created)).findViewById<View>(R.id.row_usergroups_btn_delete).performClick()
        list(groups.get(), R.id.usergroups_recyclerView, 1, R.id.row_usergroups_name)
        assertFalse(UsersKit.api(admin, "GET", "/ekey/v2/groups").contains(created))
    }

    @Test
    fun usersInDomainListAndDelete() {
        val (admin, serial) = UsersKit.adminWithLock()
        val (u1, u2) = domainUser(admin) to domainUser(admin)
        val account = account(UsersKit.loginToMain(admin, serial))
        val users = UsersKit.open(account, usersindomain::class.java) { account.get().findViewById<View>(R.id.btn_usersindomain_useraccount).performClick() }
        val rv = list(users.get(), R.id.useraccount_usersindomain_recyclerView, 2, R.id.row_usersindomainwithdelete_name)
        val names = (0 until 2).map { rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.row_usersindomainwithdelete_name).text.toString().lowercase() }
        assertEquals(setOf(u1.lowercase(), u2.lowercase()), names.toSet())
        rv.getChildAt(names.indexOf(u1.lowercase())).findViewById<View>(R.id.row_usersindomainwithdelete_btn_delete).performClick()
        list(users.get(), R.id.useraccount_usersindomain_recyclerView, 1, R.id.row_usersindomainwithdelete_name)
        val left = UsersKit.api(admin, "GET", "/ekey/v2/users")
        assertFalse(left.contains(u1))
        assertTrue(left.contains(u2))
    }
}
