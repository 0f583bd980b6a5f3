package com.gallanor.danalockde.users

import android.view.View
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.lockusers.LockusersAdminsindomainActivity
import com.gallanor.danalockde.lockusers.LockusersGuestsindomainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The domain's administrators and guests listed on the invite screen's name picker; the one picked is invited. */
@RunWith(AppTestRunner::class)
class DomainListsTest {

    @Test
    fun adminsAndGuestsListedAndPicked() {
        val (admin, serial) = UsersKit.adminWithLock()
        val admin2 = UsersKit.unique("adm") + "@example.com"
        UsersKit.api(admin, "POST", "/ekey/v3/users/$admin2", "{\"password\":\"${UsersKit.PASSWORD}\",\"role\":\"AL\"}")
        val guest = UsersKit.unique("gst") + "@example.com"
        UsersKit.api(admin, "POST", "/ekey/v2/users/$guest", "{\"password\":\"${UsersKit.PASSWORD}\",\"role\":\"U\"}")
        val users = UsersKit.openLockusers(UsersKit.loginToMain(admin, serial), 1)

        // administrators only: the admin list holds the other admin, not the guest
        val asAdmin = UsersKit.invite(users, R.id.btn_accesslevel_KNOWNADMIN)
        UsersKit.pick(asAdmin, LockusersAdminsindomainActivity::class.java, 1, admin2)
        asAdmin.get().findViewById<View>(R.id.btn_LU_invite).performClick()
        UsersKit.back(users, asAdmin)

        // guests: the guest list holds the guest (after the row for typing a name)
        val asGuest = UsersKit.invite(users, 0)
        UsersKit.pick(asGuest, LockusersGuestsindomainActivity::class.java, 2, guest)
        asGuest.get().findViewById<View>(R.id.btn_LU_invite).performClick()
        UsersKit.back(users, asGuest)

        val links = UsersKit.lockUsers(admin, serial)
        assertEquals("AL", links[admin2.lowercase()]!!.getString("role"))
        assertEquals("U", links[guest.lowercase()]!!.getString("role"))
    }
}
