/*
 * Stand-in for React Native's ReactNativeHost: made for the application, it hands React Native the
 * app's packages.
 */
package com.facebook.react

import android.app.Application

@Suppress("UNUSED_PARAMETER")
abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}
