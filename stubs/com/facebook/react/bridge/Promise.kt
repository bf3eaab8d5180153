/*
 * Stand-in for React Native's bridge Promise (com.facebook.react.bridge.Promise), which no
 * registry reachable here serves. The host (React Native, or a test playing its part) hands one to
 * every @ReactMethod that settles a JS promise. Only the members the project calls.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}
