/*
 * Receives the result of saving settings with brake-and-go-back turned off. A failure disconnects
 * and reports on the UI thread, while success unlocks a LockableDevice. The old brake value and
 * the settings map are kept as fields so UnlockLockUnlockCallback can restore them.
 */
package com.gallanor.danalockde

import com.prirevel.devices.interfaces.LockableDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

internal class UnlockLockSaveCallback(val outer: UnlockLockSettingsCallback, val breakAndGoBackValue: Int?, val oldSettings: MutableMap<LockSetting, Int>): DanaDevice.SettingsContinuation() {

    override fun run(status: DanaDevice.Status?, settings: MutableMap<LockSetting, Int>?) {
        if(status != DanaDevice.Status.OKAY){
            // outer.outer.outer reaches the MainActivity through the settings and connect
            // callbacks.
            outer.outer.outer.mService?.bleDisconnect()
            outer.outer.outer.runOnUiThread(SaveSettingsFailedRunnable(this, status))
            return
        }

        if(outer.outer.dlDevice is LockableDevice) {
            outer.outer.dlDevice.unlock(UnlockLockUnlockCallback(this))
        }
    }
}
