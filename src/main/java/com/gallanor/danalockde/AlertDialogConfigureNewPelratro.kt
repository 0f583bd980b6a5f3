package com.gallanor.danalockde

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.gallanor.danalockde.installlock.InstallLock1Activity

/**
 * Offered once to an account without lock aliases: it suggests setting up a lock. Continue opens
 * the lock installation, cancel only closes. Either way "tutorialvalue" is set, so it is not
 * offered again.
 */
class AlertDialogConfigureNewPelratro : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.CustomAlertDialog)
        builder.setTitle(resources.getString(R.string.app_name))
        builder.setMessage(resources.getString(R.string.configurenewlock))
        builder.setPositiveButton(resources.getString(R.string.continuestring)) { _, _ ->
            tutorialdone()
            startActivity(Intent(activity, InstallLock1Activity::class.java))
        }
        builder.setNegativeButton(resources.getString(R.string.cancel)) { _, _ ->
            tutorialdone()
        }
        return builder.create()
    }

    private fun tutorialdone() {
        activity!!.getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit().putBoolean("tutorialvalue", true).apply()
    }
}
