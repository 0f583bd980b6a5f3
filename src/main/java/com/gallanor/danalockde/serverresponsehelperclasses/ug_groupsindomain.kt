package com.gallanor.danalockde.serverresponsehelperclasses

/**
 * One group of the domain as the server lists it: its name and its type ("users" for user groups).
 */
class ug_groupsindomain(
    val name:String,
    val type:String
)
{
}
