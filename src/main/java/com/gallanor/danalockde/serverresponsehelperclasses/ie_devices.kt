/*
 * Describes one device by its serial number, enrolled flag and nested ie_product details.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ie_devices(
    val serial_number :String ,
    val enrolled :Boolean,
    val product :ie_product)
{
}
