/*
 * Click listener for dialog buttons that does nothing when clicked.
 */
package com.gallanor.danalockde

import android.content.DialogInterface

internal object LockNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
