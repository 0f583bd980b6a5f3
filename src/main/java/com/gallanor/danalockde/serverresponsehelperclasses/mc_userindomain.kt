/*
 * Holds a user's identifier, role, name and type as read-only strings.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class mc_userindomain(
    val user:String,
    val role:String,
    val name:String,
    val type:String

)
{

}
