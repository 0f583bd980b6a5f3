package com.gallanor.danalockde

/**
 * The blocked-lock check could not reach the server: the keys are stored unfiltered, as for a
 * non-200 answer.
 */
class StoreKeysFailureRunnable(private val outer: StoreKeysLocallyCallback) : Runnable {
    override fun run() {
        if (outer.showResponse) outer.activity.hideloading()
        outer.activity.storekeyswithoutfilter(outer.keysString, outer.showResponse)
    }
}
