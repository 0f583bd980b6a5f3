/*
 * Shows a short toast, with outer.outer.outer.outer as context, reporting that saving settings
 * failed and giving the device status.
 */
package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.devices.models.DanaDevice

internal class SaveSettingsFailedRunnable(val outer: UnlockLockSaveCallback, private val status: DanaDevice.Status?) : Runnable {
    override fun run() {
        Toast.makeText(outer.outer.outer.outer, "failed to save settings, $status", Toast.LENGTH_SHORT).show()
    }

}
