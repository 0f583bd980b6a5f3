/*
 * Wraps exactly one ab_listing_id under the property airbnb and stores nothing else.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ab_isassociated(
    val airbnb :ab_listing_id
)
{}
