package com.gallanor.danalockde.serverresponsehelperclasses

/**
 * The logged event of an ll_activity: eventid 1 lock, 2 unlock, 3 auto-unlock.
 */
class ll_entry(
    val eventid:Int
)
{
}
