/*
 * Holds a single listing identifier string, which ab_isassociated nests as its airbnb field.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ab_listing_id(
    val listing_id:String
)
{}
