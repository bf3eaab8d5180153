/*
 * Stand-in for React Native's ReactActivity, the window the JS screens render in. No React Native
 * runtime is rebuilt here: it is a plain AppCompat activity.
 */
package com.facebook.react

import androidx.appcompat.app.AppCompatActivity

abstract class ReactActivity : AppCompatActivity()
