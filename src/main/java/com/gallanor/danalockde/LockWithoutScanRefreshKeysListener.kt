package com.gallanor.danalockde

import android.content.DialogInterface

/**
 * Forces a key refresh on the activity, three owner levels up.
 */
internal class LockWithoutScanRefreshKeysListener(private val owner: LockWithoutScanPermissionErrorRunnable) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        owner.owner.owner.activity.refreshKeys(true)
    }
}
