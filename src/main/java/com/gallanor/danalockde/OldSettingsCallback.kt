/*
 * Settings continuation that ends the Bluetooth session and, on any status other than OKAY, posts
 * a toast naming that status to the UI thread.
 */
package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

internal class OldSettingsCallback(private val outer: UnlockLockUnlockCallback) : DanaDevice.SettingsContinuation() {
    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        // The link closes first, whether the save succeeded or not, and the settings map is never
        // read.
        outer.outer.outer.outer.outer.mService?.bleDisconnect()
        if (status != DanaDevice.Status.OKAY) {
            outer.outer.outer.outer.outer.runOnUiThread(object: Runnable{
                override fun run() {
                    Toast.makeText(outer.outer.outer.outer.outer, "failed to save oldsettings, "+status, Toast.LENGTH_SHORT).show()
                }
            })

        }

    }

}
