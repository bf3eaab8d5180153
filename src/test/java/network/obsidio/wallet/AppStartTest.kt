/*
 * Starts MainActivity under Robolectric and checks two things: the application is MainApplication,
 * and React Native was handed the app's native modules, ObsidioCallRingtone followed by
 * ObsidioTranslate.
 */
package network.obsidio.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndHandsItsModulesToReactNative() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(activity.application is MainApplication)

    // The expected order follows the list that ObsidioPackage.createNativeModules returns.
    val names = ReactHost.modules().map { it.getName() }
    assertEquals(listOf("ObsidioCallRingtone", "ObsidioTranslate"), names)
    println("Started ${activity.javaClass.simpleName} in ${activity.application.javaClass.simpleName}; native modules: $names")
  }
}
