/*
 * Activity that keeps the edit state of one lock user in mutable fields, starting from defaults of
 * no admin or group flag, an "Always" schedule and all seven weekdays enabled.
 */
package com.gallanor.danalockde.lockusers

import android.app.Dialog
import android.support.v7.app.AppCompatActivity
import com.gallanor.danalockde.serverresponsehelperclasses.lu_activity
import com.gallanor.danalockde.serverresponsehelperclasses.mc_lockuser

class LockusersEdituserActivity : AppCompatActivity() {

    /**
     * Lateinit, so it must be assigned before first read or access throws.
     */
    private lateinit var progressDialog : Dialog
    var mlockuser : lu_activity? = null
    var mlockusers : mc_lockuser? = null
    var isAdmin : Boolean = false
    var isGroup : Boolean = false
    var useralias : String? = ""
    var aliaswaschanged : Boolean = false
    var accessschedule : String? = "Always"
    /**
     * Kept as text rather than a number.
     */
    var keyrefreshrate: String? = "1"
    /**
     * Nullable like the other six day flags, so null is a third state beside true and false.
     */
    var monday : Boolean? = true
    var tuesday : Boolean? = true
    var wednesday : Boolean? = true
    var thursday : Boolean? = true
    var friday : Boolean? = true
    var saturday : Boolean? = true
    var sunday : Boolean? = true

}
