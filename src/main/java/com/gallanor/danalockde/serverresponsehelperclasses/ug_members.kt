/*
 * Holds one member's user identifier and role as read-only strings.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ug_members(
    val user:String,
    val role:String
)
{

}
