/*
 * On the UI thread, hides the loading indicator and rebuilds the shared static key list and device
 * map from tokens whose device type contains "danapad". It then loads the PIN codes, which run
 * after the devices are refreshed.
 */
package com.gallanor.danalockde.locksettings

import com.pelratro.webservices.danaserver.model.LoginToken
import com.prirevel.devices.models.DanaPadV3
import com.prirevel.keys.DLV3LoginToken

class GetDanapadKeysRunnable(private val outer: GetDanapadKeysDoneCallback, val result: List<LoginToken>) : Runnable {
    override fun run() {
        outer.activity.hideloading()
        LocksettingsDanapadActivity.danapadkeysarray.clear()

        for (item in result) {

            if (item.device.deviceType.contains("danapad")) {
                val keyV3 = DLV3LoginToken.getInstance(item)
                LocksettingsDanapadActivity.danapadkeysarray.add(keyV3)

                val danaV3 = DanaPadV3.getDevice(keyV3)

                // Keyed by upper-cased device id, so a repeated id overwrites the earlier entry.
                // The map is not cleared, so entries from earlier runs stay.
                LocksettingsDanapadActivity.mDanaPadsV3[danaV3.deviceId.toUpperCase()] = danaV3
            }
        }


        outer.activity.loadPINcodes()
    }
}
