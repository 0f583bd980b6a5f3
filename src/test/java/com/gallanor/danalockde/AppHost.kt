package com.gallanor.danalockde

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.prirevel.BluetoothLeEkeyService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host's part that Android does and Robolectric leaves to the test. */
object AppHost {

    /** Delivers the bound BluetoothLeEkeyService to the connection SoularCustomClass2 opened in onCreate, as Android would. */
    fun bindBleService(): BluetoothLeEkeyService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(BluetoothLeEkeyService::class.java)
        val binder = service.onBind(Intent(app, BluetoothLeEkeyService::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val name = ComponentName(app, BluetoothLeEkeyService::class.java)
        shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(name, binder) }
        return service
    }

    /** Runs the main looper (and its delayed tasks) until [done], failing after [seconds] of looper time. */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean) {
        var waited = 0L
        while (!done() && waited < seconds * 1000) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            waited += 50
        }
        assertTrue("timed out", done())
    }
}
