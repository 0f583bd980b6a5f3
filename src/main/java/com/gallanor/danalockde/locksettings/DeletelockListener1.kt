package com.gallanor.danalockde.locksettings

import android.content.DialogInterface

/**
 * Click listener for a dialog button that triggers no action here.
 */
object DeletelockListener1 : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        // Nothing to do
    }
}
