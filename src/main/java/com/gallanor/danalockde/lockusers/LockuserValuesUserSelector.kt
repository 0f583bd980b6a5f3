/*
 * Function object that returns a lu_activity's user, usable wherever a (lu_activity) -> String
 * selector is expected.
 */
package com.gallanor.danalockde.lockusers

import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity

object LockuserValuesUserSelector : (lu_activity) -> String{
    override fun invoke(lockuser: lu_activity): String {
        return lockuser.user
    }
}
