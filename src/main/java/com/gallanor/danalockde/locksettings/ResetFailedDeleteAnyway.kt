/*
 * A single shared dialog click listener; onClick does nothing with the dialog or the button index.
 */
package com.gallanor.danalockde.locksettings

import android.content.DialogInterface

    object ResetFailedDeleteAnyway : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
        }

    }
