package com.gallanor.danalockde.users

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.stubs.server.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import com.gallanor.danalockde.lockusers.LockusersAccesslevelActivity
import com.gallanor.danalockde.lockusers.LockusersActivity
import com.gallanor.danalockde.lockusers.LockusersInviteActivity
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.UUID

/** Shared steps of the lock-users tests: an account with a lock on the server, and the app's path from its start. */
object UsersKit {

    const val PASSWORD = "secret123"

    fun unique(prefix: String) = prefix + UUID.randomUUID().toString().substring(0, 8)

    /** An administrator account owning one V3 lock; returns (user, serial). */
    fun adminWithLock(name: String = "Front door"): Pair<String, String> {
        val user = unique("adm") + "@example.com"
        StubServer.seedUser(user, PASSWORD)
        val hex = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
        val serial = hex.chunked(2).joinToString(":")
        StubServer.seedLockV3(user, serial, "pelratro", name)
        return user to serial
    }

    /** A call on the server's REST API as [user] (a token of its own), for setting up and checking server state. */
    fun api(user: String, method: String, path: String, body: String? = null, password: String = PASSWORD): String {
        val client = OkHttpClient()
        val token = tokenOf(user, password)
        val rb = body?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val req = Request.Builder().url(System.getProperty("lockserver.url") + path)
            .method(method, rb).addHeader("Authorization", "Bearer $token").build()
        client.newCall(req).execute().use { return it.body()?.string() ?: "" }
    }

    /** A call on the notification server as [user] (its token in the body, as the app sends it). */
    fun push(user: String, endpoint: String, fields: Map<String, String>): String {
        val token = tokenOf(user)
        val body = JSONObject(fields + mapOf("username" to fbkey(user), "token" to token)).toString()
        val req = Request.Builder().url(System.getProperty("lockserver.push.url") + endpoint)
            .post(RequestBody.create(MediaType.parse("application/json"), body)).build()
        OkHttpClient().newCall(req).execute().use { return it.body()?.string() ?: "" }
    }

    /** A user name as the notification server keys it. */
    fun fbkey(user: String) = user.replace(".", "%2E").uppercase()

    private fun tokenOf(user: String, password: String = PASSWORD): String {
        val login = OkHttpClient().newCall(Request.Builder().url(System.getProperty("lockserver.url") + "/oauth/v2/user/token")
            .post(RequestBody.create(MediaType.parse("application/json"), "{\"grant_type\":\"client_credentials\"}"))
            .addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
            .build()).execute()
        return JSONObject(login.body()!!.string()).getString("access_token")
    }

    /** A guest account (role U) in [admin]'s domain, with a permanent key for the lock. */
    fun guestOnLock(admin: String, serial: String): String {
        val guest = unique("gst") + "@example.com"
        api(admin, "POST", "/ekey/v2/users/$guest", "{\"password\":\"$PASSWORD\",\"role\":\"U\"}")
        api(admin, "POST", "/ekey/v2/locks/$serial/users/$guest", "{\"watch\":0,\"remote\":0,\"interval\":\"86400\"}")
        return guest
    }

    /** A group of [admin]'s domain, given access to the lock when [serial] is set. */
    fun group(admin: String, serial: String?, vararg members: String): String {
        val group = unique("grp")
        api(admin, "POST", "/ekey/v2/groups/$group", "{\"type\":\"users\"}")
        for (m in members) api(admin, "PUT", "/ekey/v2/groups/$group/members", "{\"users\":\"$m\"}")
        if (serial != null) api(admin, "POST", "/ekey/v3/locks/$serial/groups/$group", "{\"interval\":\"86400\",\"timezone\":\"Europe/Copenhagen\"}")
        return group
    }

    /** The program's start: the launcher's login screen, logging in, on to MainActivity with the keys refreshed. */
    fun loginToMain(user: String, serial: String): MainActivity {
        AppHost.start()
        AppHost.bindBleService()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.widget.EditText>(R.id.tf_username).setText(user)
        login.findViewById<android.widget.EditText>(R.id.tf_password).setText(PASSWORD)
        login.findViewById<View>(R.id.btn_login).performClick()
        AppHost.idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        AppHost.idleUntil { MainActivity.rVkeys.any { it.equals(serial, true) } && MainActivity.mKeys.isNotEmpty() }
        return main
    }

    /** Builds the activity that [from] started last, from its intent, as Android would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        var next: Intent?
        do next = shadowOf(from).nextStartedActivity while (next != null && next.component?.className != cls.name)
        assertEquals(cls.name, next?.component?.className)
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** The next intent started with [action], passing over others the app started meanwhile (e.g. the Bluetooth request). */
    fun started(from: Activity, action: String): Intent {
        AppHost.idleUntil {
            while (shadowOf(from).peekNextStartedActivity().let { it != null && it.action != action }) shadowOf(from).nextStartedActivity
            shadowOf(from).peekNextStartedActivity() != null
        }
        return shadowOf(from).nextStartedActivity
    }

    /** [parent] opens [type] by [open]; it is brought to the front with the parent stopped behind it. */
    fun <T : Activity> open(parent: ActivityController<out Activity>, type: Class<T>, open: () -> Unit): ActivityController<T> {
        open()
        shadowOf(Looper.getMainLooper()).idle()
        parent.pause()
        val child = follow(parent.get(), type)
        parent.stop()
        return child
    }

    /** [child] has finished itself: it goes, and [parent] comes to the front again (its onStart runs). */
    fun back(parent: ActivityController<out Activity>, child: ActivityController<out Activity>) {
        AppHost.idleUntil { child.get().isFinishing }
        child.pause().stop().destroy()
        parent.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A picker screen opened from [parent]: [use]d, then left by its back button [backId]. */
    fun <T : Activity> visit(parent: ActivityController<out Activity>, type: Class<T>, backId: Int, open: () -> Unit, use: (T) -> Unit) {
        val child = open(parent, type, open)
        use(child.get())
        child.get().findViewById<View>(backId).performClick()
        back(parent, child)
    }

    /** MainActivity's users button on the selected key, on to the lock-users screen, its list loaded with [rows] rows. */
    fun openLockusers(main: MainActivity, rows: Int): ActivityController<LockusersActivity> {
        main.findViewById<View>(R.id.btn_lockusers).performClick()
        val users = follow(main, LockusersActivity::class.java)
        AppHost.idleUntil { users.get().findViewById<RecyclerView>(R.id.lockusersrecyclerView).adapter?.itemCount == rows }
        return users
    }

    /** The lock-users screen's invite button, on to the invite screen; the access level [level] picked on its picker (0: the default). */
    fun invite(users: ActivityController<LockusersActivity>, level: Int): ActivityController<LockusersInviteActivity> {
        val invite = open(users, LockusersInviteActivity::class.java) {
            users.get().findViewById<View>(R.id.btn_inviteuser_lockusers).performClick()
        }
        if (level != 0) visit(invite, LockusersAccesslevelActivity::class.java, R.id.btn_back_lockusers_accesslevel,
            { invite.get().findViewById<View>(R.id.btn_LU_accesslevel).performClick() }) {
            it.findViewById<View>(level).performClick()
        }
        return invite
    }

    /** The invite screen's name button, on to the domain list [type]; the row showing [name] tapped, and back. */
    fun <T : Activity> pick(invite: ActivityController<LockusersInviteActivity>, type: Class<T>, count: Int, name: String) {
        visit(invite, type, R.id.btn_back_lockusers_guestsindomain,
            { invite.get().findViewById<View>(R.id.btn_LU_nametoinvite).performClick() }) {
            val list = it.findViewById<RecyclerView>(R.id.lockusers_guestsindomain_recyclerView)
            AppHost.idleUntil { list.adapter?.itemCount == count }
            val texts = rows(list, R.id.row_usersindomain_name)
            assertTrue("$name in $texts", texts.contains(name))
            list.getChildAt(texts.indexOf(name)).performClick()
        }
    }

    /** The selected key's lock users on the server, lower-case name to link. */
    fun lockUsers(admin: String, serial: String): Map<String, JSONObject> {
        val links = JSONObject(api(admin, "GET", "/ekey/v3/locks/$serial/users")).getJSONArray("links")
        return (0 until links.length()).map { links.getJSONObject(it) }.associateBy { it.getString("user").lowercase() }
    }

    /** The lock's groups on the server, by name. */
    fun lockGroups(admin: String, serial: String): Map<String, JSONObject> {
        val links = JSONObject(api(admin, "GET", "/ekey/v3/locks/$serial/groups")).getJSONArray("links")
        return (0 until links.length()).map { links.getJSONObject(it) }.associateBy { it.getString("name") }
    }

    /** The texts of a RecyclerView's rows (laid out), by a TextView id in the row. */
    fun rows(list: RecyclerView, textId: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(textId).text.toString() }
    }
}
