package com.gallanor.danalockde

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Offers a key refresh after a failed handshake, reaching the activity through two owner links.
 */
internal class LockWithoutScanHandshakeErrorRunnable(private val owner: LockWithoutScanContinuation) : Runnable {
    override fun run() {
        val alertDialog = AlertDialog.Builder(owner.owner.activity, R.style.CustomAlertDialog).create()
        alertDialog.setTitle(owner.owner.activity.resources.getString(R.string.attention))
        alertDialog.setMessage(owner.owner.activity.resources.getString(R.string.invalidkeys))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, owner.owner.activity.resources.getString(R.string.refreshkeys),
                { dialog: DialogInterface, which: Int -> owner.owner.activity.refreshKeys(true) })
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, owner.owner.activity.resources.getString(R.string.cancel),
                { dialog: DialogInterface, which: Int -> })
        alertDialog.show()
    }
}
