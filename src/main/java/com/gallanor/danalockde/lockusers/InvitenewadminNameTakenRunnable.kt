/*
 * Shows an alert that the chosen username is taken, owned by the callback's activity and styled
 * with CustomAlertDialog. The title, message and button text come from
 * SoularCustomClass2.mContext, so the !! calls throw if it is unset.
 */
package com.gallanor.danalockde.lockusers

import android.app.AlertDialog
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SoularCustomClass2

class InvitenewadminNameTakenRunnable(
    private val callback: InviteNewAdminCallback
) : Runnable {
    override fun run() {
        val builder1 = AlertDialog.Builder(
            callback.activity,
            R.style.CustomAlertDialog
        )
        val dialog = builder1.create()
        dialog.setTitle(SoularCustomClass2.mContext!!.resources.getString(R.string.attention))
        dialog.setMessage(SoularCustomClass2.mContext!!.resources.getString(R.string.usernametaken))
        // The OK listener does nothing, so pressing it only dismisses the dialog.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            SoularCustomClass2.mContext!!.resources.getString(R.string.ok),
            InvitenewadminNameTakenOkListener
        )
        dialog.show()
    }
}
