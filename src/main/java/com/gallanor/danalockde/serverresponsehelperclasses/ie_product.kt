/*
 * Holds a product's name, type and version as strings, and is nested inside ie_devices.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ie_product(
    val name :String,
    val type :String,
    val version:String
)
{

}
