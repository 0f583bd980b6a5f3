/*
 * Holds a single control id string, and adv_advertisment keeps a list of these.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class adv_controls(
    val id:String
) {
}
