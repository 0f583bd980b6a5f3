/*
 * Runnable that drives the activity reached through outer.outer, switching back to the UI thread
 * before hiding the loader and calling unpairlockwithbridge.
 */
package com.gallanor.danalockde.locksettings

import android.os.Handler

class UnpairBridgeDoneRunnable(

    private val outer: UnpairBridgeWithLockDoneCallback

    ) : Runnable {

    /**
     * Zeigt das Loading Symbol an und ruft nach 2000 Millisekunden unpairlockwithbridge auf
     */
    override fun run() {
        outer.outer.activity.showloading2()
        // The no-argument Handler uses the calling thread's looper, so run needs a looper thread.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                outer.outer.activity.runOnUiThread(object: Runnable {
                    override fun run() {
                        outer.outer.activity.hideloading2()
                        outer.outer.activity.unpairlockwithbridge()
                    }
                })
            }
        }, 2000)
    }
}
