/*
 * Tests the user account screen reached from MainActivity's menu. openAccount logs in and waits
 * until the screen has shown the user loaded from the server. press fills fields, taps a button
 * and waits for the toast that each save or delete answers with; the test then checks that toast.
 * Changes are verified both on the screen and directly against the server with serverLogin.
 * Deletion goes through only with the right current password.
 */
package com.gallanor.danalockde.account

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.useraccount.usergroups
import com.gallanor.danalockde.useraccount.useraccount
import com.gallanor.danalockde.useraccount.usersindomain
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** The user account screen, opened from MainActivity's menu: the account shown, edited and deleted on the server. */
@RunWith(AppTestRunner::class)
class UserAccountTest {

    @Before
    fun setUp() = freshProcess()

    private fun openAccount(user: String): useraccount {
        val main = logInToMain(user, "secret123")
        main.findViewById<TextView>(R.id.navigationheader_useraccount).performClick()
        val screen = follow(main, useraccount::class.java)
        // The username label is filled only once the server's answer arrives, so this wait means
        // the screen's data is loaded.
        AppHost.idleUntil { screen.findViewById<TextView>(R.id.useraccount_username).text.toString() == user }
        return screen
    }

    private fun press(screen: useraccount, button: Int, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) screen.findViewById<EditText>(id).setText(text)
        // The recorded toast is cleared before the tap, so the wait ends on this press's answer
        // and not an earlier one.
        ShadowToast.reset()
        screen.findViewById<View>(button).performClick()
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun showAndEditTheAccount() {
        val user = newUser("account")
        StubServer.seedUser(user, "secret123")
        val screen = openAccount(user)
        assertEquals(user, screen.findViewById<EditText>(R.id.tf_username_useraccount).text.toString())

        // Changing the name needs the current password. The second save then sets only the new
        // password, while the fields from the first save stay filled on the same screen.
        press(screen, R.id.btn_save_useraccount, R.id.tf_username_useraccount to "contact.$user",
            R.id.tf_currentpassword_useraccount to "secret123")
        assertEquals("OK", ShadowToast.getTextOfLatestToast())
        press(screen, R.id.btn_save_useraccount, R.id.tf_newpassword_useraccount to "changed456",
            R.id.tf_newpasswordconfirm_useraccount to "changed456")
        assertEquals("OK", ShadowToast.getTextOfLatestToast())
        // The app must store the changed password encrypted, and the server must accept it for a
        // login.
        AppHost.idleUntil { decryptedPref("com.gallanor.danalockde.userpassword") == "changed456" }
        assertEquals(200, serverLogin(user, "changed456"))

        // A new screen loads the account from the server again, so the changed name shows that it
        // was saved there.
        val again = Robolectric.buildActivity(useraccount::class.java).setup().get()
        AppHost.idleUntil { again.findViewById<EditText>(R.id.tf_username_useraccount).text.toString() == "contact.$user" }
        again.findViewById<View>(R.id.btn_usersindomain_useraccount).performClick()
        follow(again, usersindomain::class.java)
        again.findViewById<View>(R.id.btn_usergroups_useraccount).performClick()
        follow(again, usergroups::class.java)
    }

    @Test
    fun deleteTheAccountOnlyWithTheRightPassword() {
        val user = newUser("delete")
        StubServer.seedUser(user, "secret123")
        val screen = openAccount(user)

        // A wrong current password is refused with wrongpassword, and the account must still log
        // in on the server.
        press(screen, R.id.btn_delete_useraccount, R.id.tf_currentpassword_useraccount to "secret124")
        assertEquals(screen.getString(R.string.wrongpassword), ShadowToast.getTextOfLatestToast())
        assertEquals(200, serverLogin(user, "secret123"))

        press(screen, R.id.btn_delete_useraccount, R.id.tf_currentpassword_useraccount to "secret123")
        assertEquals("OK", ShadowToast.getTextOfLatestToast())
        // After the delete, the same credentials get 401.
        assertEquals(401, serverLogin(user, "secret123"))
    }
}
