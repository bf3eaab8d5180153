/*
 * Stand-in for React Native's NativeModule: what a ReactPackage hands to the bridge. The bridge
 * registers a module under its name and invalidates it when the React context is torn down.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
  fun invalidate()
}
