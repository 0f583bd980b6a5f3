package com.gallanor.danalockde

import android.widget.Toast
import com.prirevel.devices.models.DanaDevice

/**
 * Shows a toast with the failing status after a settings save; the context is four outers up.
 */
class SaveSettingsFailedRunnable(val outer: SaveSettingsContinuation, private val status: DanaDevice.Status) : Runnable {
    override fun run() {
        Toast.makeText(outer.outer.outer.outer, "failed to save settings, $status", Toast.LENGTH_SHORT).show()
    }

}
