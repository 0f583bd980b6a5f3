package com.gallanor.danalockde

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import com.prirevel.BluetoothLeEkeyService

/**
 * The Application class. It keeps what the screens, services and receivers share: the application
 * context, the Bluetooth adapter, the bound BluetoothLeEkeyService, the notification manager with
 * the "news" channel, and the flag that lets one BLE connection run at a time. The flag is set by
 * each caller before bleConnect and is cleared here when the service broadcasts the disconnect.
 */
class SoularCustomClass2 : Application() {

    override fun onCreate() {
        super.onCreate()
        mContext = this
        mBluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.gallanor.danalockde.news", "News", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver,
                IntentFilter(BluetoothLeEkeyService.BLE_DISCONNECTED))
        bindService(Intent(this, BluetoothLeEkeyService::class.java), bleServiceConnection, Context.BIND_AUTO_CREATE)
    }

    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            bleService = (service as? BluetoothLeEkeyService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bleService = null
        }
    }

    // Every connection, whatever its outcome, ends with this broadcast, so the next one may start.
    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bluetoothLeEkeyService_busy = false
        }
    }

    companion object {
        var mContext: Context? = null
        var mBluetoothAdapter: BluetoothAdapter? = null
        // A field, so that the getBleService() below does not clash with a property getter.
        @JvmField
        var bleService: BluetoothLeEkeyService? = null
        var bluetoothLeEkeyService_busy = false
        var notificationManager: NotificationManager? = null
        var widgetwasrunningafterreboot = false
        var lastTimeProviderChanged: Int? = null

        fun getBleService(): BluetoothLeEkeyService? = bleService
    }
}
