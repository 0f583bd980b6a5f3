/*
 * After the delay, asks the delete flow's device for its PIN codes. The cast holds because this
 * chain only starts after the guarded setPinCodes call.
 */
package com.gallanor.danalockde.locksettings

import com.prirevel.devices.interfaces.PinCodeAccessSupported

class DeletePinCodesPollRunnable(val outer: DeletePinCodesDelayedRunnable) : Runnable {

    override fun run() {
        (outer.outer.outer.dlDevice as PinCodeAccessSupported).pinCodes
            .done(DeletePinCodesDoneCallback(this))
                .fail(DeletePinCodesFailCallback(this))

    }
}
