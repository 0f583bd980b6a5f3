package com.gallanor.danalockde.locksettings

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The firmware upload service that LocksettingsFirmwareupgrade starts through DfuServiceInitiator.
 * Tapping its progress notification opens that screen again.
 */
class DfuService : DfuBaseService() {

    override fun getNotificationTarget(): Class<out Activity> {
        return LocksettingsFirmwareupgrade::class.java
    }
}
