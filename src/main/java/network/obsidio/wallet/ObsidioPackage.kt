/*
 * The app's own React package: creates the native modules that JS calls.
 */
package network.obsidio.wallet

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ObsidioPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CallRingtoneModule(reactContext), ObsidioTranslateModule(reactContext))
}
