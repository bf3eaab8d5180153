/*
 * Stand-in for React Native's @ReactMethod annotation: marks the module methods JS may call.
 */
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
