package com.gallanor.danalockde.locksettings

import android.content.DialogInterface

/**
 * A second click listener for a dialog button that also does nothing.
 */
object DeletelockListener3: DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // Nothing to do
    }
}
