/*
 * Stand-in for React Native's Arguments with WritableMap and WritableArray: the values a native
 * module hands back to JS. toHashMap and toArrayList read them back, as the bridge does when it
 * serializes them for JS.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
  @JvmStatic fun createArray(): WritableArray = WritableArray()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putString(key: String, value: String?) { values[key] = value }
  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

class WritableArray {
  private val values = ArrayList<Any?>()
  fun pushString(value: String?) { values.add(value) }
  fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}
