/*
 * Finishes the unlock chain once the lock reports the unlock result. Progress ends first in every
 * case, and both branches write the saved brake-and-go-back value back into the settings map and
 * save it again. On failure the connection is closed once that save returns, and an error toast is
 * shown. On success the activity records the new lock state, sends a log and a push event, and
 * OldSettingsCallback handles the save result.
 */
package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.devices.interfaces.ConfigurableDevice
import com.prirevel.devices.models.DanaDevice
import com.prirevel.devices.models.settings.LockSetting

internal class UnlockLockUnlockCallback(val outer: UnlockLockSaveCallback): DanaDevice.Continuation {

    override fun run(status: DanaDevice.Status?) {
        outer.outer.outer.outer.connectToLockProgressDone()
        if(status != DanaDevice.Status.OKAY){
            // Restore the break and go back setting before disconnecting
            outer.oldSettings.put(LockSetting.BRAKE_AND_GO_BACK, outer.breakAndGoBackValue!!)
            (outer.outer.outer.dlDevice as ConfigurableDevice).saveLockSettings(outer.oldSettings, object : DanaDevice.Continuation {
                override fun run(saveStatus: DanaDevice.Status?) {
                    // This runs regardless of saveStatus.
                    outer.outer.outer.outer.mService?.bleDisconnect()
                }
            })
            outer.outer.outer.outer.runOnUiThread( Runnable { Toast.makeText(outer.outer.outer.outer, "unlock failed, " + status, Toast.LENGTH_SHORT).show()
            })
        }
        else{
            // This runs on the UI thread, while the restoring save below starts at once on the
            // callback's thread.
            outer.outer.outer.outer.runOnUiThread(Runnable {
                MainActivity.mAllDevices_lockstate.put(outer.outer.outer.key.element.getDeviceId().toUpperCase(), 0)
                // The log time is in epoch seconds, which fit an Int.
                outer.outer.outer.outer.sendlog(outer.outer.outer.key.element.getDeviceId().toUpperCase(), 2, 100, 0, 0, 0, (System.currentTimeMillis() / 1000).toInt())
                outer.outer.outer.outer.sendpushevent(outer.outer.outer.key.element.getDeviceId().toUpperCase(), outer.outer.outer.key.element.alias, "UNLOCK")
            })

            // Reset the break and go back setting
            outer.oldSettings.put(LockSetting.BRAKE_AND_GO_BACK, outer.breakAndGoBackValue!!)
            (outer.outer.outer.dlDevice as ConfigurableDevice).saveLockSettings(outer.oldSettings, OldSettingsCallback(this))
        }
    }
}
