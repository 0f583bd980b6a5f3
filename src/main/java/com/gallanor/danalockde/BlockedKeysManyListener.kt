package com.gallanor.danalockde

import android.content.DialogInterface

/**
 * OK on the warning about several blocked locks: opens the in-app purchase screen for them.
 */
class BlockedKeysManyListener(private val activity: MainActivity, private val lockstoblock: HashMap<String, String>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, id: Int) {
        activity.gotoinapppurchase(lockstoblock)
    }
}
