/*
 * The application. Its ReactNativeHost hands React Native the app's own package, through which the
 * native modules reach JS.
 */
package network.obsidio.wallet

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(ObsidioPackage())
  }
}
