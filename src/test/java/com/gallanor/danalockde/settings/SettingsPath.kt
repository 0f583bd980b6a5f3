package com.gallanor.danalockde.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.LoginActivity
import com.gallanor.danalockde.MainActivity
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2
import com.gallanor.danalockde.locksettings.LocksettingsActivity
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.devices.StandInDevice
import com.gallanor.stubs.server.StubServer
import org.junit.Assert.assertNotNull
import org.json.JSONObject
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.time.Duration
import org.robolectric.android.controller.ActivityController

/** The way to a lock's settings from the program's start: login, the keychain with the lock in range, the settings button. */
object SettingsPath {

    /** A user owning the given locks, logged in through LoginActivity; MainActivity shown with the locks seen by its scan. */
    fun keychain(user: String, vararg devices: StandInDevice): MainActivity {
        AppHost.start()
        devices.forEach { it.putInRange() }
        val app = RuntimeEnvironment.getApplication()
        while (shadowOf(app).nextStartedActivity != null) Unit
        AppHost.bindBleService()

        val login = Robolectric.buildActivity(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        login.findViewById<EditText>(R.id.tf_username).setText(user)
        login.findViewById<EditText>(R.id.tf_password).setText(PASSWORD)
        login.findViewById<Button>(R.id.btn_login).performClick()
        var next: Intent? = null
        waitFor({ "login: ${ShadowToast.getTextOfLatestToast()}" }) { next = shadowOf(login).nextStartedActivity; next != null }

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // the locks advertise again and again, as real ones do
        waitFor({ "keys ${MainActivity.mKeys.map { it.deviceId }}, shown ${MainActivity.rVkeys}, seen ${MainActivity.mAllDevices_MacAddress}" }) {
            devices.forEach { it.advertise() }
            devices.all { d -> MainActivity.mAllDevices_MacAddress.values.any { it.equals(d.mac, true) } } &&
                MainActivity.rVkeys.size == devices.size
        }
        return main
    }

    fun seedUser(user: String) = StubServer.seedUser(user, PASSWORD)

    /** A user owning the V3 lock [serial] ("Front door") on the server; the stand-in lock that the server's keys open. */
    fun lockOf(user: String, serial: String, mac: String?): DmiLockStandIn {
        seedUser(user)
        StubServer.seedLockV3(user, serial, "pelratro", "Front door")
        return DmiLockStandIn.fromServer(serial, mac)
    }

    /** A StubServer hook's answer (its Gson classes are not the sandbox's) as org.json. */
    fun hook(name: String, arg: String): JSONObject =
        JSONObject(StubServer::class.java.getMethod(name, String::class.java).invoke(null, arg).toString())

    /** A call on the server's REST API as [user], to set up what another app user would. */
    fun api(user: String, method: String, path: String, body: String): String {
        val client = OkHttpClient()
        val json = MediaType.parse("application/json")
        val login = client.newCall(Request.Builder().url(System.getProperty("lockserver.url") + "/oauth/v2/user/token")
            .post(RequestBody.create(json, "{\"grant_type\":\"client_credentials\"}"))
            .addHeader("Authorization", Credentials.basic(user, PASSWORD)).build()).execute()
        val token = JSONObject(login.body()!!.string()).getString("access_token")
        val req = Request.Builder().url(System.getProperty("lockserver.url") + path)
            .method(method, RequestBody.create(json, body)).addHeader("Authorization", "Bearer $token").build()
        client.newCall(req).execute().use { return it.body()?.string() ?: "" }
    }

    /** A user of [owner]'s domain holding a plain user's key to the lock; its name. */
    fun userOfLock(owner: String, serial: String): String {
        val user = "u$owner"
        api(owner, "POST", "/ekey/v2/users/$user", "{\"password\":\"$PASSWORD\",\"role\":\"U\"}")
        api(owner, "POST", "/ekey/v2/locks/$serial/users/$user", "{\"watch\":0,\"remote\":0,\"interval\":\"86400\"}")
        return user
    }

    /** The server's record of [user]'s key to [serial]. */
    fun serverKey(user: String, serial: String): JSONObject? {
        val keys = hook("keysOf", user).getJSONArray("keys")
        return (0 until keys.length()).map { keys.getJSONObject(it) }.firstOrNull { it.toString().contains(serial) }
    }

    /** Selects the lock and presses the settings button; the settings screen built from the intent MainActivity started. */
    fun openSettings(main: MainActivity, deviceId: String): ActivityController<LocksettingsActivity> {
        MainActivity.rVkeys_selected = MainActivity.rVkeys.indexOfFirst { it.equals(deviceId, true) }
        main.findViewById<View>(R.id.btn_locksettings).performClick()
        return start(main, LocksettingsActivity::class.java)
    }

    /** [openSettings], then waits until the screen has read the settings from the lock and the lock's link has ended. */
    fun openLoaded(main: MainActivity, deviceId: String): ActivityController<LocksettingsActivity> = openSettings(main, deviceId).also { s ->
        waitFor({ s.get().locksettings_values.toString() }) { s.get().loadsettingswassuccessful && !SoularCustomClass2.bluetoothLeEkeyService_busy }
    }

    /** Leaves the settings screen by its back button, which writes the changed settings to the lock; waits until the link has ended. */
    fun close(screen: LocksettingsActivity) {
        screen.findViewById<View>(R.id.btn_back_locksettings).performClick()
        waitFor { screen.isFinishing && !SoularCustomClass2.bluetoothLeEkeyService_busy }
    }

    /** Builds the activity that [from] started last, as Android would. */
    fun <T : Activity> start(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("nothing started", intent)
        require(intent.component!!.className == type.name) { "started ${intent.component!!.className}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * [parent] opens a screen (by [open]); it is shown, [use]d, and left by its own back button, then
     * [parent] comes to the front again, as Android runs their lifecycles.
     */
    fun <T : Activity> visit(parent: ActivityController<out Activity>, type: Class<T>, open: () -> Unit, use: (T) -> Unit) {
        open()
        parent.pause()
        val child = start(parent.get(), type)
        parent.stop()
        use(child.get())
        waitFor({ "${type.simpleName} stays" }) { child.get().isFinishing }
        child.pause().stop().destroy()
        parent.restart().resume()
    }

    /** Opens the screen of the settings row [row], moves its slider to [progress] and leaves it by its back button. */
    fun <T : Activity> slide(settings: ActivityController<LocksettingsActivity>, type: Class<T>, row: String, seekBar: Int, back: Int, progress: Int) =
        visit(settings, type, { tapRow(settings.get(), row) }) {
            it.findViewById<SeekBar>(seekBar).progress = progress
            it.findViewById<View>(back).performClick()
        }

    /** Taps the settings row with the given key, through the screen's own adapter and click listener. */
    fun tapRow(settings: LocksettingsActivity, key: String) {
        val rv = settings.findViewById<RecyclerView>(R.id.locksettingsrecyclerView)
        val adapter = rv.adapter!!
        var row = -1
        for (p in 0 until adapter.itemCount) {
            val type = adapter.getItemViewType(p)
            if (type == 0) continue
            row++
            if (settings.locksettings_values[row].split(";")[1] == key) {
                val holder = adapter.createViewHolder(rv, type)
                adapter.bindViewHolder(holder, p)
                holder.itemView.performClick()
                shadowOf(Looper.getMainLooper()).idle() // the row's local broadcast
                return
            }
        }
        throw AssertionError("no row $key in ${settings.locksettings_values}")
    }

    /**
     * Runs the main looper, about as fast as real time (the server answers on other threads), until [done];
     * fails after [seconds] with what [state] tells.
     */
    fun waitFor(state: () -> String = { "" }, seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: " + state() + ", toast " + ShadowToast.getTextOfLatestToast())
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    const val PASSWORD = "secret123"
}
