/*
 * Wraps a list of ab_reservation values under the property response.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ab_reservations(val response:List<ab_reservation>
)
{
}
