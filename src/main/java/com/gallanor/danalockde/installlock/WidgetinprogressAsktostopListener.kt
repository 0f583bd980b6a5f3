package com.gallanor.danalockde.installlock

import android.content.DialogInterface

// Dismisses the dialog without any further action
internal object WidgetinprogressAsktostopListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
