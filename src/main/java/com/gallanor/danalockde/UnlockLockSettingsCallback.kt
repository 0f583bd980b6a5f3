/*
 * Receives the lock settings read after connecting and, when they load, saves them with
 * brake-and-go-back set to 0 before the unlock. A failed read disconnects and shows a
 * key-handshake, permission or generic message on the UI thread.
 */
package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

internal class UnlockLockSettingsCallback(val outer: UnlockLockConnectCallback, val device: ConfigurableDevice): DanaDevice.SettingsContinuation() {

    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        if(status != DanaDevice.Status.OKAY){
            outer.outer.mService?.bleDisconnect()
            if(status == DanaDevice.Status.LoginKeyHandshakeError){
                outer.outer.runOnUiThread(InvalidKeysDialogRunnable(this))
            }else if(status == DanaDevice.Status.PermissionError){
                outer.outer.runOnUiThread(PermissionKeysDialogRunnable(this))
            }else{
                outer.outer.runOnUiThread(Runnable { Toast.makeText(outer.outer.applicationContext, "failed to load settings, " + status, Toast.LENGTH_SHORT).show() })
            }
            return
        }

        // remember the old value and disable brake and go back
        val breakAndGoBackValue = settings!![LockSetting.BRAKE_AND_GO_BACK]
        settings[LockSetting.BRAKE_AND_GO_BACK] = 0
        // The same map is passed on as oldSettings, so it holds 0 until UnlockLockUnlockCallback
        // puts the old value back.
        device.saveLockSettings(settings, UnlockLockSaveCallback(this, breakAndGoBackValue, settings))
    }
}
