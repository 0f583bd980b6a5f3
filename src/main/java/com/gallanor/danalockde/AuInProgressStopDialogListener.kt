/*
 * Dialog click listener whose onClick does nothing, whatever dialog or button is passed.
 */
package com.gallanor.danalockde

import android.content.DialogInterface

internal object AuInProgressStopDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
