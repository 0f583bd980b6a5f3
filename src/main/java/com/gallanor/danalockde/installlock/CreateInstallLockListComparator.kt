/*
 * Orders items that are Pair<String, Int> by the Int rssi, strongest first; any other item shape
 * throws ClassCastException.
 */
package com.gallanor.danalockde.installlock

import java.util.Comparator

// Sorts (key, rssi) pairs by rssi, highest first
class CreateInstallLockListComparator<T> : Comparator<T> {
    override fun compare(item1: T, item2: T): Int {
        val allInstallableDevices_rssi1 = (item1 as Pair<*, *>).second as Int
        val key1 = item1.first as String
        val allInstallableDevices_rssi2 = (item2 as Pair<*, *>).second as Int
        val key2 = item2.first as String
        // The arguments are swapped, so for rssi -40 against -70 the result is negative and -40
        // sorts first.
        return compareValues(allInstallableDevices_rssi2, allInstallableDevices_rssi1)
    }
}
