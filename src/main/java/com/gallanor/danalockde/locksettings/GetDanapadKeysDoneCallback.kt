/*
 * Receives the login tokens from a key request and hands them to GetDanapadKeysRunnable on the UI
 * thread.
 */
package com.gallanor.danalockde.locksettings

import com.pelratro.webservices.danaserver.model.LoginToken
import org.jdeferred.DoneCallback

class GetDanapadKeysDoneCallback(val activity: LocksettingsDanapadActivity) : DoneCallback<List<LoginToken>> {

    override fun onDone(keys: List<LoginToken>) {
        activity.runOnUiThread(GetDanapadKeysRunnable(this, keys))
        
    }
}
