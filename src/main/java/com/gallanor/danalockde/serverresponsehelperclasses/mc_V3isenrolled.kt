/*
 * Wraps an ArrayList of ie_devices under the property devices.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

import java.util.ArrayList

class mc_V3isenrolled(
    val devices :ArrayList<ie_devices>
    )
{
}
