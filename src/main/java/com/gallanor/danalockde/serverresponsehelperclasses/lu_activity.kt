/*
 * Holds one entry's user, role, name and type, plus its schedule strings: start, end, weekdays,
 * daily start, daily end and interval.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class lu_activity(val user:String,
                  val role:String,
                  val start:String,
                  val weekdays:String,
                  val name:String,
                  val type:String,
                  val end:String,
                  val dailystart:String,
                  val dailyend:String,
                  val remote:Int,
                  val interval:String,
                  var sorting:String)
{

}
