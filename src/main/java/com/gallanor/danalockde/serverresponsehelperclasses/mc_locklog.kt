/*
 * Wraps a list of ll_activity entries under the property activities.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class mc_locklog (val activities:List<ll_activity>)
{
}
