/*
 * Gson type token capturing HashMap<String, String?> so that the map's generic types survive
 * deserialization.
 */
package com.gallanor.danalockde

import com.google.gson.reflect.TypeToken

class MapStringStringTypeToken : TypeToken<HashMap<String, String?>>() {
}
