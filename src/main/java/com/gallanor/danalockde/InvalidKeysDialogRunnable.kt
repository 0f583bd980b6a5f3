/*
 * Builds and shows an alert dialog warning that the keys are invalid, using outer.outer.outer for
 * context, resources and the refresh action.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.content.DialogInterface

internal class InvalidKeysDialogRunnable(val outer: UnlockLockSettingsCallback) : Runnable {
    override fun run() {
        val ad = android.app.AlertDialog.Builder(outer.outer.outer, R.style.CustomAlertDialog).create()
        ad.setTitle(outer.outer.outer.resources.getString(R.string.attention))
        ad.setMessage(outer.outer.outer.resources.getString(R.string.invalidkeys))
        // The positive button asks for a key refresh with the flag true, while the negative
        // button's empty handler just lets the dialog close.
        ad.setButton(AlertDialog.BUTTON_POSITIVE, outer.outer.outer.resources.getString(R.string.refreshkeys), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                outer.outer.outer.refreshKeys(true)
            }
        })
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, outer.outer.outer.resources.getString(R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {}
        })
        ad.show()
    }
}
