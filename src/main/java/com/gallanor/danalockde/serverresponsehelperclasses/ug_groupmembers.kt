/*
 * Holds the members value as a single read-only String.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ug_groupmembers(
    val members:String

)
{
}
