/*
 * Holds the helpers that all account tests share, and the login tests themselves. The helpers
 * drive screens as a user would. logIn fills the login form and idles until the screen either
 * finishes or shows an alert. follow takes the intent a screen started and builds that activity
 * from it. decryptedPref and serverLogin check results behind the UI: in the app's encrypted
 * preferences, and directly against the server. The tests cover a launch with a saved login, a
 * plain login, refused credentials, an invite link and the password-reset dialog.
 */
package com.gallanor.danalockde.account

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.danaserver
import com.gallanor.stubs.server.StubServer
import com.tozny.crypto.android.AesCbcWithIntegrity
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What each account test does first: the app's shared tables empty, and the host's part before the app (Firebase initialised as its provider would, permissions granted, the BLE service bound). */
internal fun freshProcess() {
    AppHost.start()
    AppHost.bindBleService()
}

/** A user name no other test uses (the server's state lasts for the whole JVM). */
internal fun newUser(tag: String) = "$tag-${System.nanoTime()}@example.com"

/**
 * The app's own preferences file, where the stored user name, token and password are read from; a
 * missing key reads as whatever default the caller passes.
 */
internal fun myprefs() = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE)

/** A value the app stored encrypted in "myprefs", decrypted with the key built as the app builds it. */
internal fun decryptedPref(name: String): String {
    // The key text is built from the dana_blue string resource: it is reversed and its first five
    // characters are dropped, the first five of the rest are reversed back, and a fixed prefix is
    // put in front before AesCbcWithIntegrity.keys parses it. If the app's derivation changes,
    // this must change with it or every decryptedPref check fails.
    val r = RuntimeEnvironment.getApplication().getString(R.string.dana_blue).reversed().removeRange(0, 5)
    val keys = AesCbcWithIntegrity.keys("LnzPr" + r.substring(0, 5).reversed() + r.substring(5))
    // The stored value is the ciphertext in CipherTextIvMac's string form; decryptString checks
    // its MAC with the same keys before returning the plain text.
    return AesCbcWithIntegrity.decryptString(AesCbcWithIntegrity.CipherTextIvMac(myprefs().getString(name, "")), keys)
}

/** The server's answer to a login with these credentials, asked directly (200, or 401 when they are wrong). */
internal fun serverLogin(user: String, password: String): Int {
    // Sends the same client_credentials token request with the user and password as HTTP Basic
    // credentials. The answer therefore reflects only what the server holds, not anything the app
    // has cached.
    val request = Request.Builder().url(danaserver + "/oauth/v2/user/token")
        .post(RequestBody.create(MediaType.parse("application/json"), "{\"grant_type\":\"client_credentials\"}"))
        .addHeader("Authorization", Credentials.basic(user, password)).build()
    // use closes the response once its status code is read, so no connection stays open into later
    // tests.
    return OkHttpClient().newCall(request).execute().use { it.code() }
}

/** Logs in on the login screen; returns the screen, once the server's answer has been handled. */
internal fun logIn(user: String, password: String, intent: Intent? = null): LoginActivity {
    // The optional intent lets callers pass a launch or link intent; null lets Robolectric build
    // the activity with a plain one.
    val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    login.findViewById<EditText>(R.id.tf_username).setText(user)
    login.findViewById<EditText>(R.id.tf_password).setText(password)
    login.findViewById<TextView>(R.id.btn_login).performClick()
    // Either outcome ends the wait: a finishing screen means the login went through, and an alert
    // on this screen means it was refused; the caller asserts which.
    AppHost.idleUntil { login.isFinishing || alertOf(login) != null }
    return login
}

/** The alert this screen shows, if it shows one (not one that a screen of an earlier test still posts). */
internal fun alertOf(screen: android.app.Activity): AlertDialog? = ShadowDialog.getShownDialogs()
    .lastOrNull { it is AlertDialog && it.isShowing && (it.context as ContextWrapper).baseContext === screen } as AlertDialog?

/** A saved login: logs in on the login screen and opens the MainActivity it starts. */
internal fun logInToMain(user: String, password: String): MainActivity = follow(logIn(user, password), MainActivity::class.java)

/** Opens the activity the screen started, with its intent, as Android would. */
internal fun <T : android.app.Activity> follow(from: android.app.Activity, type: Class<T>): T {
    // nextStartedActivity removes the recorded intent as it reads it, so following the same screen
    // twice needs two started activities.
    val next = shadowOf(from).nextStartedActivity
    // A screen that started another activity fails here; one that started nothing leaves next
    // null, and the dereference throws.
    assertEquals(type.name, next.component!!.className)
    return Robolectric.buildActivity(type, next).setup().get()
}

/** Waits until MainActivity's key list shows these lock names. */
internal fun awaitKeyList(main: MainActivity, vararg names: String) {
    val list = main.findViewById<RecyclerView>(R.id.myrecyclerView)
    AppHost.idleUntil {
        // Each poll measures and lays out the list, so rows for data that arrived since the last
        // poll are bound as child views; only children within the 2000 by 1000 area are read.
        list.measure(0, 0); list.layout(0, 0, 2000, 1000)
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.lockname).text.toString() }
        // containsAll means extra locks in the list do not end the wait early or fail it; only a
        // missing name keeps it waiting.
        shown.containsAll(names.toList())
    }
}

/**
 * Login tests; each uses a freshly named user, so nothing an earlier test stored on the long-lived
 * server affects it.
 */
@RunWith(AppTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun launcherWithSavedLoginOpensMainWithKeyList() {
        val user = newUser("start")
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, "5a:01:02:03:04:05", "pelratro", "Front door")
        logIn(user, "secret123")
        // The first login stores the credentials. Clearing the recorded dialogs afterwards means
        // only dialogs from the relaunch below are seen.
        ShadowAlertDialog.reset()

        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // With a saved login, the launcher screen finishes during setup and starts MainActivity,
        // whose list must then show the seeded lock.
        assertTrue(login.isFinishing)
        awaitKeyList(follow(login, MainActivity::class.java), "Front door")
    }

    @Test
    fun loginStoresEncryptedTokenAndOpensMain() {
        val user = newUser("login")
        StubServer.seedUser(user, "secret123")
        // The password is given with surrounding spaces, and the login is expected to trim them:
        // the server knows only secret123, and the stored password must equal it.
        val login = logIn(user, "  secret123 ")

        assertTrue(login.isFinishing)
        assertEquals(user, myprefs().getString("com.gallanor.danalockde.userusername", ""))
        val stored = myprefs().getString("com.gallanor.danalockde.usertoken", "")!!
        val token = StubServer.accessTokenOf(user)
        // The raw preference must not contain the token in plain text; only decryption with the
        // app's key yields it.
        assertTrue(!stored.contains(token))
        assertEquals(token, decryptedPref("com.gallanor.danalockde.usertoken"))
        assertEquals("secret123", decryptedPref("com.gallanor.danalockde.userpassword"))
        follow(login, MainActivity::class.java)
    }

    @Test
    fun wrongPasswordOrEmptyFieldShowsTheMessage() {
        val user = newUser("wrong")
        StubServer.seedUser(user, "secret123")
        val message = RuntimeEnvironment.getApplication().getString(R.string.nouserorpassword)
        // Three cases: a wrong password, an empty name and an empty password. Each must give the
        // same nouserorpassword alert and leave the screen open.
        for ((name, password) in listOf(user to "secret124", "" to "secret123", user to "")) {
            ShadowAlertDialog.reset()
            val login = logIn(name, password)
            assertEquals(message, shadowOf(alertOf(login)!!).message)
            assertTrue(!login.isFinishing)
            assertNull(shadowOf(login).nextStartedActivity)
        }
        // None of the refused attempts stored a token, so the key is still absent and reads as the
        // default.
        assertEquals("", myprefs().getString("com.gallanor.danalockde.usertoken", ""))
    }

    @Test
    fun inviteLinkLogsIn() {
        val user = newUser("invite")
        StubServer.seedUser(user, "guest1234")
        val app = RuntimeEnvironment.getApplication()
        // The user name and the password follow the app's URL scheme in the query, joined by an
        // ampersand and an encoded space; resolving the intent proves the manifest routes it to
        // LoginActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.appurlscheme) + "://login/?" + user + "&%20guest1234"))
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(LoginActivity::class.java.name, target.name)
        link.setClassName(app, target.name)

        val login = Robolectric.buildActivity(LoginActivity::class.java, link).setup().get()
        // No button is pressed: the link alone makes LoginActivity log in and finish.
        AppHost.idleUntil { login.isFinishing }
        assertEquals(user, myprefs().getString("com.gallanor.danalockde.userusername", ""))
        assertEquals(StubServer.accessTokenOf(user), decryptedPref("com.gallanor.danalockde.usertoken"))
        follow(login, MainActivity::class.java)
    }

    @Test
    fun passwordResetFromTheDialog() {
        val user = newUser("reset")
        StubServer.seedUser(user, "forgotten1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.btn_passwordreset).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val input = shadowOf(dialog).view as EditText
        // The leading space in the entered name is expected to be trimmed before the reset request
        // reaches the server.
        input.setText(" $user")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(login.getString(R.string.resetpassword_ok), ShadowToast.getTextOfLatestToast())
        // The reset is completed on the server through StubServer; a normal login with the new
        // password must then succeed.
        val token = StubServer.passwordResetToken(user)!!
        assertTrue(StubServer.completePasswordReset(token, "remembered1"))
        assertTrue(logIn(user, "remembered1").isFinishing)
    }
}
