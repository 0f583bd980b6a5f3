/*
 * Holds an advertisement's token, timestamp, body and template as strings, along with its list of
 * adv_controls.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class adv_advertisment(
    val token :String,
    val timestamp  : String,
    val body  : String,
    val template  : String,
    val controls :List<adv_controls>


    ) {
}
