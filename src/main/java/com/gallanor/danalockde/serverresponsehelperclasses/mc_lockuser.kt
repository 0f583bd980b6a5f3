/*
 * Wraps an ArrayList of lu_activity entries under the property links.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

import java.util.ArrayList

class mc_lockuser(
    val links :ArrayList<lu_activity>
)
{
}
