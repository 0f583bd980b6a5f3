/*
 * A dialog click listener that ignores every click, shared as one instance.
 */
package com.gallanor.danalockde.locksettings

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // no op
    }
}
