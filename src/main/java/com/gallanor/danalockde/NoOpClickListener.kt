/*
 * Dialog click handler that does nothing, whichever button or dialog fired it.
 */
package com.gallanor.danalockde

import android.content.DialogInterface

class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, id: Int) {
    }
}
