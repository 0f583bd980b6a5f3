package com.gallanor.danalockde.keys

import android.app.AlertDialog
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.stubs.server.StubServer
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Remote unlock and lock through the server, for a lock out of Bluetooth range. */
@RunWith(AppTestRunner::class)
class RemoteTest {

    @Before
    fun setUp() = KeysKit.freshProcess()

    /**
     * Accepts the most recent alert dialog, which is the confirmation the lock and unlock buttons
     * raise here.
     */
    private fun confirm() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun remoteUnlockThenLock() {
        val user = KeysKit.userOfLock("remote1@example.com", "9b:61:86:d5:79:01", 1)
        val main = KeysKit.login(user).get()
        main.findViewById<View>(R.id.btn_unlock).performClick()
        confirm()
        AppHost.idleUntil { StubServer.remoteState("9b:61:86:d5:79:01") == "unlocked" }
        // Waiting for the OK toast makes sure the unlock has finished before the lock button is
        // pressed.
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.ok) }
        main.findViewById<View>(R.id.btn_lock).performClick()
        confirm()
        AppHost.idleUntil { StubServer.remoteState("9b:61:86:d5:79:01") == "locked" }
    }
}
