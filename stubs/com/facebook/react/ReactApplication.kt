/*
 * Stand-in for React Native's ReactApplication: the Application that gives React Native its host.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
