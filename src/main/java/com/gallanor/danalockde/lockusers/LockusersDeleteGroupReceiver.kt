/*
 * On a LOCKUSERS_DELETE_GROUP broadcast, shows a confirmation dialog and calls the activity's
 * deletegroup with the group from the "value" extra only when the positive button is pressed. The
 * dialog is built with the activity as its context rather than the receiver's context. Broadcasts
 * with any other action are ignored.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.gallanor.danalockde.R

class LockusersDeleteGroupReceiver(private val activity: LockusersActivity) : BroadcastReceiver() {
    override fun onReceive(contxt: Context?, intent: Intent?) {
        // The extra is read before the action check, and a missing extra leaves group null, in
        // which case confirming does nothing.
        val group: String? = intent?.getStringExtra("value")
        if (intent?.action == "LOCKUSERS_DELETE_GROUP") {
            val confirmmessage = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
            confirmmessage.setTitle(activity.resources.getString(R.string.attention))
            confirmmessage.setMessage(activity.resources.getString(R.string.deletequestionlockgroup))
            // Cancel has an empty listener, so pressing it only dismisses the dialog.
            confirmmessage.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    activity.resources.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which -> }
                    )
            confirmmessage.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    activity.resources.getString(R.string.confirmdelete),
                    DialogInterface.OnClickListener { dialog, which ->
                        if (group != null) {
                            activity.deletegroup(group)
                        }
                    }
                    )
            confirmmessage.show()
        }
    }
}
