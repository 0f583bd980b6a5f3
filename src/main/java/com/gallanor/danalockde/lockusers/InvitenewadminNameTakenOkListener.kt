package com.gallanor.danalockde.lockusers

import android.content.DialogInterface

object InvitenewadminNameTakenOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nothing to do; the dialog closes on its own
    }
}
