/*
 * Drives account creation through the real screens: the login screen's new-account button starts
 * CreateAccountActivity. That screen grades the password as it is typed. Its create button either
 * registers the user with StubServer or refuses with a toast or an alert. In the first test, the
 * stopped login screen is brought back afterwards and logs in with the new account by itself,
 * storing the token encrypted. The second test checks two refusals: a too-short password is caught
 * before any server call, and a taken name only after the server's answer. The existing account
 * keeps its password.
 */
package com.gallanor.danalockde.account

import android.widget.EditText
import android.widget.TextView
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.CreateAccountActivity
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A new account from the login screen's button, then the login with it that follows on the login screen. */
@RunWith(AppTestRunner::class)
class CreateAccountTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun createAccountThenLogIn() {
        val user = newUser("new")
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        loginScreen.get().findViewById<TextView>(R.id.btn_newaccount).performClick()
        val create = follow(loginScreen.get(), CreateAccountActivity::class.java)
        // The login screen is paused and stopped as Android does when CreateAccountActivity covers
        // it; restarting and resuming it later is what makes it pick up the new account.
        loginScreen.pause().stop()

        val password = create.findViewById<EditText>(R.id.tf_password_createaccount)
        val feedback = create.findViewById<TextView>(R.id.tf_password_createaccount_feedback)
        // The feedback updates on each setText, with no click: five characters give min7char,
        // eight lowercase letters give passwordweak, and nine with an uppercase letter and digits
        // give passwordstrong.
        password.setText("abc12")
        assertEquals(create.getString(R.string.min7char), feedback.text.toString())
        password.setText("abcdefgh")
        assertEquals(create.getString(R.string.passwordweak), feedback.text.toString())
        password.setText("Abcdefg12")
        assertEquals(create.getString(R.string.passwordstrong), feedback.text.toString())
        create.findViewById<EditText>(R.id.tf_username_createaccount).setText(user)
        create.findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).setText("Abcdefg12")
        create.findViewById<TextView>(R.id.btn_createaccount).performClick()
        // The screen only finishes itself once the server accepted the account; a refused create
        // would leave it open.
        AppHost.idleUntil { create.isFinishing }

        // Back on the login screen, the new credentials are used without any click; the token
        // stored must be the one StubServer issued to that user.
        loginScreen.restart().resume()
        AppHost.idleUntil { loginScreen.get().isFinishing }
        assertEquals(StubServer.accessTokenOf(user), decryptedPref("com.gallanor.danalockde.usertoken"))
        follow(loginScreen.get(), MainActivity::class.java)
    }

    @Test
    fun shortPasswordOrTakenNameIsRefused() {
        // Seeding makes the name taken; its password Original1 is checked at the end to show that
        // the refused create changed nothing on the server.
        val taken = newUser("taken")
        StubServer.seedUser(taken, "Original1")
        val create = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.tf_username_createaccount).setText(taken)
        create.findViewById<EditText>(R.id.tf_password_createaccount).setText("Abc12")
        create.findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).setText("Abc12")
        create.findViewById<TextView>(R.id.btn_createaccount).performClick()
        // The five-character password is refused during the click itself, so the toast is checked
        // with no idle wait.
        assertEquals(create.getString(R.string.passwordmin7char), ShadowToast.getTextOfLatestToast())

        create.findViewById<EditText>(R.id.tf_password_createaccount).setText("Another12")
        create.findViewById<EditText>(R.id.tf_passwordconfirm_createaccount).setText("Another12")
        create.findViewById<TextView>(R.id.btn_createaccount).performClick()
        // A taken name is only known after the server answers, so the alert is waited for; alertOf
        // limits it to this screen.
        AppHost.idleUntil { alertOf(create) != null }
        assertEquals(create.getString(R.string.usernametaken), shadowOf(alertOf(create)).message)
        assertFalse(create.isFinishing)
        assertEquals(200, serverLogin(taken, "Original1"))
    }
}
