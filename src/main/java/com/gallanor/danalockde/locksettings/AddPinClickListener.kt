/*
 * Shows a dialog that asks for a numeric PIN and passes it to the settings activity. Each click
 * builds a new AlertDialog around a single-line EditText. Cancel does nothing through
 * NoOpClickListener. OK hands the typed text to activity.addnewPINcode.
 */
package com.gallanor.danalockde.locksettings

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.gallanor.danalockde.R
import com.gallanor.danalockde.NoOpClickListener

class AddPinClickListener(private val activity: LocksettingsDanapadActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val alert = AlertDialog.Builder(activity, R.style.CustomAlertDialog).create()
        alert.setTitle(activity.resources.getString(R.string.addpin))
        alert.setIcon(R.drawable.icon_pincode)
        alert.setMessage(activity.resources.getString(R.string.addpin_body))

        val input = EditText(activity)
        // The number input type only limits the keyboard to digits. Nothing here checks the length
        // or the content before OK passes the text on.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.setSingleLine(true)
        input.hint = activity.resources.getString(R.string.addpin_hint)
        alert.setView(input)

        alert.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            activity.resources.getString(R.string.cancel),
            NoOpClickListener()
        )

        alert.setButton(
            DialogInterface.BUTTON_POSITIVE,
            activity.resources.getString(R.string.ok),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // The field is read when OK is pressed, so the value sent is the final text in
                    // the box, not what it held when the dialog opened.
                    activity.addnewPINcode(input.text.toString())
                }
            })
        alert.show()
    }
}
