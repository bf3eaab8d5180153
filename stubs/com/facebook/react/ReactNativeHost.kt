/*
 * Stand-in for React Native's ReactNativeHost: holds the application and the packages it hands to
 * React Native.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(protected val application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}
