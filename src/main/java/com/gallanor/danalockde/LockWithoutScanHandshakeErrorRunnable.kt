/*
 * Runnable showing an alert whose refresh-keys button forces a key refresh on the owner's
 * activity, while its cancel button does nothing beyond the dialog's own dismissal.
 */
package com.gallanor.danalockde

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Offers a key refresh after a failed handshake, reaching the activity through its owner.
 */
internal class LockWithoutScanHandshakeErrorRunnable(private val owner: BleConnectCallback) : Runnable {
    override fun run() {
        // The dialog is built on owner.activity, so run has to execute on that activity's UI
        // thread while the activity is still showing.
        val alertDialog = AlertDialog.Builder(owner.activity, R.style.CustomAlertDialog).create()
        alertDialog.setTitle(owner.activity.resources.getString(R.string.attention))
        alertDialog.setMessage(owner.activity.resources.getString(R.string.invalidkeys))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, owner.activity.resources.getString(R.string.refreshkeys),
                { dialog: DialogInterface, which: Int -> owner.activity.refreshKeys(true) })
        // The handler is empty, so clicking cancel only closes the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.activity.resources.getString(R.string.cancel),
                { dialog: DialogInterface, which: Int -> })
        alertDialog.show()
    }
}
