package com.gallanor.danalockde

import android.content.DialogInterface

/**
 * OK on the warning about one blocked lock: opens the in-app purchase screen for it.
 */
class BlockedKeysOneListener(private val activity: MainActivity, private val lockstoblock: HashMap<String, String>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, id: Int) {
        activity.gotoinapppurchase(lockstoblock)
    }
}
