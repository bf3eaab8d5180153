/*
 * Stand-in for React Native's ReactApplicationContext: the application's Context as the bridge
 * hands it to native modules.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext)
