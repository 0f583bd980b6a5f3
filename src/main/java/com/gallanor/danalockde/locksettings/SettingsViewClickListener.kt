package com.gallanor.danalockde.locksettings

import android.content.DialogInterface

/**
 * Leerer Click Listener für den Dialog in showSettingsView
 */
object SettingsViewClickListener: DialogInterface.OnClickListener {
    /**
     * This handler does nothing on purpose: clicking the button only closes the dialog.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
