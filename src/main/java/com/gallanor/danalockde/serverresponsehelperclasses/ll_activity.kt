/*
 * Pairs a Long timestamp and a user string with one ll_entry value.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class ll_activity(
   val  timestamp:Long,
  val   user:String,
   val entry:ll_entry )
{

}
