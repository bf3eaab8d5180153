/*
 * Stand-in for React Native's ReactContextBaseJavaModule: the base of a native module created
 * with the bridge's ReactApplicationContext.
 */
package com.facebook.react.bridge

@Suppress("UNUSED_PARAMETER")
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}
