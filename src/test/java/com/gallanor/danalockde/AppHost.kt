package com.gallanor.danalockde

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.gallanor.danalockde.locksettings.LocksettingsActivity
import com.prirevel.BluetoothLeEkeyService
import com.welviro.dmi.ShadowDmi
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The host's part that Android does and Robolectric leaves to the test. */
object AppHost {

    /** The FCM registration token that Play services holds for this device. */
    const val FCM_TOKEN = "fcm-token-host"

    /**
     * What the phone does before the app: Play services holds a fresh FCM token for it (so Firebase has no
     * registration to run in the background), Firebase is initialised as its init provider would, location granted;
     * the app's process-wide state is as a new process has it (its shared tables empty, no Bluetooth link in use).
     */
    fun start() {
        MainActivity.mKeys.clear()
        MainActivity.rVkeys.clear()
        MainActivity.rVkeys_selected = 0
        listOf(MainActivity.mAllDevices, MainActivity.mAllDevices_DLBleScanData, MainActivity.mAllDevices_MacAddress,
            MainActivity.mAllDevices_ScanResult, MainActivity.mAllDevices_lastseen, MainActivity.mAllDevices_lockstate,
            MainActivity.mAllDevices_BatteryLevel, MainActivity.mAllDevices_FirmwareVersion).forEach { it.clear() }
        MainActivity.finishInstallActivities = false
        LoginActivity.newaccount_username = ""
        LoginActivity.newaccount_password = ""
        LocksettingsActivity.msettings = null
        SoularCustomClass2.bluetoothLeEkeyService_busy = false
        SoularCustomClass2.lastTimeProviderChanged = null
        ShadowDmi.reset()
        val app = RuntimeEnvironment.getApplication()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|1|*",
            JSONObject().put("token", FCM_TOKEN).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit()
        java.io.File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // the instance-id store is read once a process
        FirebaseInstanceId::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
            .setApiKey("stand-in").setProjectId("stand-in").setGcmSenderId("1").build())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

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

    /**
     * Runs the main looper (and its delayed tasks) until [done], failing after [seconds] of looper time and as many
     * seconds of real time (the server's answers and the other threads take real time on a slow machine).
     */
    fun idleUntil(seconds: Long = 20, done: () -> Boolean) {
        var waited = 0L
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && (waited < seconds * 1000 || System.currentTimeMillis() < deadline)) {
            Thread.sleep(5)
            if (waited < seconds * 1000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            else shadowOf(Looper.getMainLooper()).idle()
            waited += 50
        }
        assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), done())
    }
}
