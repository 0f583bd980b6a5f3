package com.gallanor.danalockde

import android.content.DialogInterface

/**
 * Forces a key refresh on the owner's activity.
 */
internal class LockWithoutScanRefreshKeysListener(private val owner: BleConnectCallback) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        owner.activity.refreshKeys(true)
    }
}
