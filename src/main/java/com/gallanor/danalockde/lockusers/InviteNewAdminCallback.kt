/*
 * Handles the response to the activity's admin-invite request and turns each outcome into feedback
 * on screen. onResponse first hides the loading indicator, then branches on the HTTP status. A 401
 * starts a refresh of the user access token, and the invite is sent again if the refresh works. A
 * 409, a 200 and any other result each show a toast, and a 200 also closes the activity. UI work
 * goes through runOnUiThread, and the response is closed after every branch.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast
import com.gallanor.danalockde.R
import com.gallanor.danalockde.SDUhelperclass
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class InviteNewAdminCallback(val activity: LockusersInviteActivity, val name: String) :
    Callback {


    @Throws(IOException::class)
    override fun onResponse(call: Call?, response: Response?) {
        activity.hideloading()
        // Codes are checked in the order 401, 409, 200. A null response or any other code falls
        // through to the generic error toast.
        if (response != null && response.code() == 401) {
            //Access Token ist abgelaufen
            SDUhelperclass.getnewuseraccesstoken("invitenewadmin", retryNewAdminAfterTokenRefresh(this))
        } else if (response != null && response.code() == 409) {

            activity.runOnUiThread(showNewAdminUserExists(this))
        } else if (response != null && response.code() == 200) {

            val responseData = response.body()?.string()

            activity.runOnUiThread(finishNewAdminInvite(this))
        } else {
            activity.runOnUiThread(showNewAdminError(this, response))
        }
        // This runs after every branch, including 401, where the retry is only started and has not
        // finished yet.
        response?.close()
    }

    override fun onFailure(call: Call?, e: IOException?) {
        // A network failure hides the loading indicator and shows the error as a toast.
        activity.hideloading()
        activity.runOnUiThread {
            Toast.makeText(activity, "invitenewadmin Error " + e?.message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Passed to the token refresh. When it reports true, the whole invite is sent again through
     * activity.invitenewadmin(); when it reports false, its error text is shown in a long toast.
     */
    private fun retryNewAdminAfterTokenRefresh(callback: InviteNewAdminCallback): Function2<Boolean, String, Unit> {
        return { success, error ->
            activity.runOnUiThread {
                if (success) {
                    activity.invitenewadmin()
                } else {
                    Toast.makeText(
                        activity,
                        "invitenewadmin " + error,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun showNewAdminUserExists(callback: InviteNewAdminCallback): Function0<Unit> {
        return {
            Toast.makeText(activity, R.string.userexists, Toast.LENGTH_LONG).show()
        }
    }

    private fun finishNewAdminInvite(callback: InviteNewAdminCallback): Function0<Unit> {
        return {
            Toast.makeText(activity, R.string.invitenewadminok, Toast.LENGTH_SHORT)
                .show()

            // The activity finishes only after a 200.
            activity.finish()
        }
    }

    private fun showNewAdminError(callback: InviteNewAdminCallback, response: Response?): Function0<Unit> {
        return {
            // The status code is appended to the message, for example "… 500", or the text "null"
            // when no response object exists.
            Toast.makeText(activity, "invitenewadmin " + activity.getString(R.string.error) + " " + response?.code(), Toast.LENGTH_LONG)
                .show()
        }
    }
}
