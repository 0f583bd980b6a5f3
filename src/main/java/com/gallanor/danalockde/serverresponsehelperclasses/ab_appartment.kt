/*
 * Holds an apartment's id, name and picture URL as read-only strings.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ab_appartment(
    val id:String,
    val name:String,
    val picture_url :String
    ) {}
