/*
 * Dialog button handler that calls refreshKeys(true) on the owning listener's outer object,
 * whichever button fired.
 */
package com.gallanor.danalockde

import android.content.DialogInterface

class UnlockWithoutScanRefreshListener(private val owner: UnlockWithoutScanConnectListener) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, id: Int) {
        owner.outer.refreshKeys(true)
    }
}
