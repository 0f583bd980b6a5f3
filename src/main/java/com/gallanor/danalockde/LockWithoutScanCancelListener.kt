/*
 * Dialog click listener that ignores the dialog and the button clicked.
 */
package com.gallanor.danalockde

import android.content.DialogInterface

internal object LockWithoutScanCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
