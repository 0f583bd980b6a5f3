/*
 * Tests what happens to a session after login. Logging out from MainActivity's menu must clear the
 * stored credentials and the static key lists, then open LoginActivity; afterwards the server's
 * token for the user must go away. An expired token must be renewed by a new login with the stored
 * password, after which the account request is repeated and succeeds. A second expiry within a
 * minute is answered with a toast instead of another login.
 */
package com.gallanor.danalockde.account

import android.widget.TextView
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.useraccount.useraccount
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The session after login: logging out from MainActivity's menu, and an expired token renewed with the stored password. */
@RunWith(AppTestRunner::class)
class SessionTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun logoutFromTheMenu() {
        val user = newUser("logout")
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, "5a:01:02:03:04:06", "pelratro", "Back door")
        val main = logInToMain(user, "secret123")
        awaitKeyList(main, "Back door")

        main.findViewById<TextView>(R.id.navigationfooter_logout).performClick()
        // The click finishes MainActivity at once; the token's removal on the server comes later,
        // hence the final idle wait.
        assertTrue(main.isFinishing)
        // Each part of the stored login must be removed, not just emptied: contains must be false
        // for every key.
        for (key in listOf("userusername", "userpassword", "usertoken", "userkeys")) {
            assertFalse(key, myprefs().contains("com.gallanor.danalockde.$key"))
        }
        // mKeys and mAllDevices are static on MainActivity, so they would outlive the activity and
        // reach the next login in the same process.
        assertTrue(MainActivity.mKeys.isEmpty() && MainActivity.mAllDevices.isEmpty())
        assertFalse(follow(main, LoginActivity::class.java).isFinishing)
        AppHost.idleUntil { StubServer.accessTokenOf(user) == null }
    }

    @Test
    fun expiredTokenLogsInAgainAndRepeatsTheCall() {
        val user = newUser("expired")
        StubServer.seedUser(user, "secret123")
        val main = logInToMain(user, "secret123")
        val old = StubServer.accessTokenOf(user)
        // Expiring the tokens makes the next API call get 401, which the app meets by logging in
        // again with the stored password.
        StubServer.expireTokensOf(user)

        main.findViewById<TextView>(R.id.navigationheader_useraccount).performClick()
        val screen = follow(main, useraccount::class.java)
        // The longer limit covers the 401, the renewed login and the repeated account request in
        // turn.
        AppHost.idleUntil(60) { screen.findViewById<TextView>(R.id.useraccount_username).text.toString() == user }
        val fresh = StubServer.accessTokenOf(user)
        assertNotEquals(old, fresh)
        // The renewed token also replaces the old one in the encrypted preferences.
        assertEquals(fresh, decryptedPref("com.gallanor.danalockde.usertoken"))

        // a second 401 within the minute is not answered with another login
        StubServer.expireTokensOf(user)
        ShadowToast.reset()
        main.findViewById<TextView>(R.id.navigationheader_useraccount).performClick()
        follow(main, useraccount::class.java)
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast()?.contains("one new token request per minute") == true }
        // No further token was issued after the second expiry, so the server holds none for this
        // user.
        assertNull(StubServer.accessTokenOf(user))
    }
}
