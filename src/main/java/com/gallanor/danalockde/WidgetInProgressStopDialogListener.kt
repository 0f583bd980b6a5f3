/*
 * Dialog click listener whose onClick ignores both the dialog and the button.
 */
package com.gallanor.danalockde

import android.content.DialogInterface

internal object WidgetInProgressStopDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
