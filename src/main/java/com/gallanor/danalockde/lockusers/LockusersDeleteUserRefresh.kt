/*
 * Receives the result of a token refresh for a user deletion. On the UI thread it retries
 * deleteuser for the callback's user on success, or toasts the error text otherwise.
 */
package com.gallanor.danalockde.lockusers

import android.widget.Toast

class LockusersDeleteUserRefresh(private val callback: DeleteUserCallback): Function2<Boolean, String, Unit> {
    override fun invoke(success:Boolean, result:String){
        callback.activity.runOnUiThread {
            if (success) {
                callback.activity.deleteuser(callback.user)
            } else {
                Toast.makeText(callback.activity,result, Toast.LENGTH_LONG).show()
            }
        }
    }
}
