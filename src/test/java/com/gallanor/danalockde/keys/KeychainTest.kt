package com.gallanor.danalockde.keys

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.inapppurchase.InAppPurchaseActivity
import com.gallanor.stubs.devices.GattHarness
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.Base64

/** What each keys test does first: a fresh process state, and the program started and logged in. */
internal object KeysKit {

    /** The process starts anew: the app's shared tables are empty, Firebase is initialised as the host would. */
    fun freshProcess() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.start()
        GattHarness.enableAdapter() // the phone's Bluetooth is on
        while (shadowOf(app).nextStartedActivity != null) Unit // no screen of the last run is still pending
    }

    /** A call on the server's REST API as [user], for setting up server state the way another app user would. */
    fun api(user: String, method: String, path: String, body: String): String {
        val client = OkHttpClient()
        val json = MediaType.parse("application/json")
        val login = client.newCall(Request.Builder().url(System.getProperty("lockserver.url") + "/oauth/v2/user/token")
            .post(RequestBody.create(json, "{\"grant_type\":\"client_credentials\"}"))
            .addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:secret123".toByteArray()))
            .build()).execute()
        val token = JSONObject(login.body()!!.string()).getString("access_token")
        val req = Request.Builder().url(System.getProperty("lockserver.url") + path)
            .method(method, RequestBody.create(json, body)).addHeader("Authorization", "Bearer $token").build()
        client.newCall(req).execute().use { return it.body()?.string() ?: "" }
    }

    /** An owner with a V3 lock, and a user of the owner's domain holding a key to it ([remote] 0 or 1); returns the user. */
    fun userOfLock(owner: String, serial: String, remote: Int): String {
        StubServer.seedUser(owner, "secret123")
        StubServer.seedLockV3(owner, serial, "pelratro", "Front door")
        val user = "u" + owner
        api(owner, "POST", "/ekey/v2/users/$user", "{\"password\":\"secret123\",\"role\":\"U\"}")
        api(owner, "POST", "/ekey/v2/locks/$serial/users/$user", "{\"watch\":0,\"remote\":$remote,\"interval\":\"86400\"}")
        return user
    }

    /** A StubServer hook's answer (Gson, whose classes the sandbox loads anew) as JSON text. */
    fun hook(name: String, arg: String): String = StubServer::class.java.getMethod(name, String::class.java).invoke(null, arg).toString()

    /** Whether the server's log of the lock holds an entry with [eventid] (1 lock, 2 unlock). */
    fun logged(serial: String, eventid: Int): Boolean {
        val log = org.json.JSONArray(hook("activities", serial))
        return (0 until log.length()).any { log.getJSONObject(it).getJSONObject("entry").getInt("eventid") == eventid }
    }

    /** Logs in on the launcher screen and follows it to MainActivity; returns once its keychain lists [keys] keys. */
    fun login(user: String, keys: Int = 1): ActivityController<MainActivity> {
        AppHost.bindBleService()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.tf_username).setText(user)
        login.findViewById<EditText>(R.id.tf_password).setText("secret123")
        login.findViewById<View>(R.id.btn_login).performClick()
        AppHost.idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        AppHost.idleUntil { main.get().findViewById<RecyclerView>(R.id.myrecyclerView).adapter?.itemCount == keys }
        return main
    }
}

/** The keychain: after login, MainActivity fetches the keys from the server, stores them and lists them. */
@RunWith(AppTestRunner::class)
class KeychainTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    @Test
    fun keysAreFetchedStoredAndListed() {
        val user = "keychain1@example.com"
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, "9b:61:86:d5:76:01", "pelratro", "Front door")
        val main = KeysKit.login(user).get()
        assertEquals("9B:61:86:D5:76:01", MainActivity.rVkeys[0].uppercase())
        // stored as every reader reads it: encrypted
        val stored = main.getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("com.gallanor.danalockde.userkeys", "")!!
        assertFalse(stored.contains("9b:61"))
        // the selected key allows its log: the log button is active
        assertEquals(1f, main.findViewById<ImageButton>(R.id.btn_locklog).alpha)
    }

    @Test
    fun blockedLocksLeadToPurchaseWhichStaysUnpaid() {
        val user = "keychain2@example.com"
        StubServer.seedUser(user, "secret123")
        StubServer.seedLockV3(user, "9b:61:86:d5:76:02", "pelratro", "Back door")
        StubServer.seedLockV3(user, "9b:61:86:d5:76:03", "pelratro", "Garage")
        StubServer.blockLock("9b:61:86:d5:76:02", "not paid")
        StubServer.blockLock("9b:61:86:d5:76:03", "not paid")
        val main = KeysKit.login(user, 0).get()
        AppHost.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(InAppPurchaseActivity::class.java.name, intent.component!!.className)
        // every blocked lock is offered for purchase
        assertEquals(setOf("9B:61:86:D5:76:02", "9B:61:86:D5:76:03"), intent.getStringArrayListExtra("lockstoblockarray")!!.map { it.uppercase() }.toSet())
        val iap = Robolectric.buildActivity(InAppPurchaseActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(iap.isFinishing)
    }
}
