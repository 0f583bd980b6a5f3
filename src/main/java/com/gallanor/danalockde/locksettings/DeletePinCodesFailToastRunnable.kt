/*
 * Shows the read-back DMI error as a short toast. Five outer hops lead from the fail callback back
 * to the activity.
 */
package com.gallanor.danalockde.locksettings

import android.widget.Toast
import com.welviro.dmi.exceptions.DmiException

class DeletePinCodesFailToastRunnable(val outer: DeletePinCodesFailCallback, val exception: DmiException) : Runnable {
    override fun run() {
        Toast.makeText(
            outer.outer.outer.outer.outer.activity,
            "get pin codes DMI Exception: ${exception.dmiError}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
