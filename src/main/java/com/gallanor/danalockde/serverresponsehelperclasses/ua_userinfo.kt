/*
 * Holds a user identifier and a mail address as read-only strings.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ua_userinfo(
    val user:String,
    val mail :String
) {
}
