/*
 * Wraps a list of adv_advertisment values under the property advertisments.
 */
package com.gallanor.danalockde.serverresponsehelperclasses

class adv_advertisments(val advertisments:List<adv_advertisment>) {
}
