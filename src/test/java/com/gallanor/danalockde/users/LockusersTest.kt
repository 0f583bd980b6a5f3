package com.gallanor.danalockde.users

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The lock's users and groups from MainActivity's users button; deleting a user and a group. */
@RunWith(AppTestRunner::class)
class LockusersTest {

    @Test
    fun listsUsersAndGroups_deletesUserAndGroup() {
        val (admin, serial) = UsersKit.adminWithLock()
        val guest = UsersKit.guestOnLock(admin, serial)
        val group = UsersKit.group(admin, serial)
        val main = UsersKit.loginToMain(admin, serial)
        val users = UsersKit.openLockusers(main, 3).get()
        val list = users.findViewById<RecyclerView>(R.id.lockusersrecyclerView)
        assertEquals(listOf(admin.lowercase(), guest.lowercase(), group), UsersKit.rows(list, R.id.row_lockuser_name))

        // the guest's delete icon, confirmed
        list.getChildAt(1).findViewById<View>(R.id.row_lockuser_btn_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { list.adapter?.itemCount == 2 }
        assertFalse(UsersKit.lockUsers(admin, serial).containsKey(guest.lowercase()))

        // the group's delete icon, confirmed
        UsersKit.rows(list, R.id.row_lockuser_name)
        list.getChildAt(1).findViewById<View>(R.id.row_lockuser_btn_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { list.adapter?.itemCount == 1 }
        assertTrue(UsersKit.lockGroups(admin, serial).isEmpty())
    }

    /** The mistake the list guards against: an administrator removing himself. His own row has no delete. */
    @Test
    fun ownRowCannotBeDeleted() {
        val (admin, serial) = UsersKit.adminWithLock()
        val main = UsersKit.loginToMain(admin, serial)
        val list = UsersKit.openLockusers(main, 1).get().findViewById<RecyclerView>(R.id.lockusersrecyclerView)
        UsersKit.rows(list, R.id.row_lockuser_name)
        val delete = list.getChildAt(0).findViewById<View>(R.id.row_lockuser_btn_delete)
        assertFalse(delete.isEnabled)
        assertEquals(0f, delete.alpha)
        assertTrue(UsersKit.lockUsers(admin, serial).containsKey(admin.lowercase()))
    }
}
