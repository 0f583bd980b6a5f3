/*
 * Dialog button listener whose onClick does nothing, so a press has no further effect.
 */
package com.gallanor.danalockde.installlock

import android.content.DialogInterface

internal object GoInstallLock3Listener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
