/*
 * Handles the response to the invite request made from LockusersEdituserActivity. It hides that
 * activity's loading dialog first. A 401 asks for a new token, handing InviteGuestOnResponse a
 * reference to this callback. A 2xx status posts addorremovewatchuser to the UI thread, and any
 * other status shows a toast with the code. serial is a Ref.ObjectRef, so the element is read when
 * the response arrives, not when the callback was built.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.gallanor.danalockde.SDUhelperclass
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteguestCallback(val activity: LockusersEdituserActivity, val name: String, private val serial: Ref.ObjectRef<String>) : Callback {
    override fun onResponse(call: Call?, response: Response?) {

        activity.hideloading()

        if (response?.code() == 401) {
            response.body()?.close()
            //Generate a new usertoken
            SDUhelperclass.getnewuseraccesstoken("inviteguest", InviteGuestOnResponse(this))
        } else if (response?.code() in 200..299) {
            val theresult = response?.body()?.string()

            activity.runOnUiThread {
                activity.addorremovewatchuser(serial.element, name)
            }
        } else {
            response?.body()?.close()
            activity.runOnUiThread {
                Toast.makeText(activity, "inviteguest Error ${response?.code()}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A network failure clears the dialog and shows the error as a toast.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        activity.hideloading()
        activity.runOnUiThread {
            Toast.makeText(activity, "inviteguest Error " + e?.message, Toast.LENGTH_SHORT).show()
        }
    }
}
