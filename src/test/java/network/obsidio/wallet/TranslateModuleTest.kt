/*
 * Tests the ML Kit side of ObsidioTranslateModule against the in-memory ML Kit stubs: device
 * profile, Wi-Fi check, language identification, model bookkeeping and translation. Calls go
 * through JsPromise like the NLLB tests, and map and downloaded read WritableMap and WritableArray
 * answers back as plain collections. RemoteModelManager is a single shared instance whose
 * downloaded set persists. Before each test every downloaded translate model is deleted, so each
 * test starts with none on the device.
 */
package network.obsidio.wallet

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class TranslateModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ReactHost.module<ObsidioTranslateModule>()

  private fun call(method: (ObsidioTranslateModule, JsPromise) -> Unit): JsPromise =
    JsPromise().also { method(module, it) }.await()

  private fun map(method: (ObsidioTranslateModule, JsPromise) -> Unit) =
    (call(method).resolved() as WritableMap).toHashMap()

  private fun downloaded() = (call { m, p -> m.listDownloaded(p) }.resolved() as WritableArray).toArrayList().toSet()

  @Before
  fun noModelsOnTheDevice() {
    val manager = RemoteModelManager.getInstance()
    // The stub answers with already completed Tasks, so reading result straight away does not
    // block.
    manager.getDownloadedModels(TranslateRemoteModel::class.java).result.forEach { manager.deleteDownloadedModel(it) }
  }

  @Test
  fun deviceProfileAndWifi() {
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      totalMem = 2048L * 1024 * 1024
      availMem = 512L * 1024 * 1024
    })
    // With Robolectric's 4096-byte blocks, 1,000,000 available blocks is 4,096,000,000 bytes, or
    // 3906 MB after dividing by 1,048,576 and dropping the remainder.
    ShadowStatFs.registerStats(app.filesDir, 2_000_000, 1_500_000, 1_000_000)
    // A device with 2048 MB of RAM is expected to be flagged weak.
    assertEquals(
      mapOf("ramMb" to 2048, "availRamMb" to 512, "freeDiskMb" to 3906, "weak" to true),
      map { m, p -> m.getDeviceProfile(p) },
    )

    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Replaces the active network's capabilities with a single transport type, then asks the
    // module again.
    fun on(transport: Int): Any? {
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(transport)
      })
      return call { m, p -> m.isWifiConnected(p) }.resolved()
    }
    assertEquals(true, on(NetworkCapabilities.TRANSPORT_WIFI))
    assertEquals(true, on(NetworkCapabilities.TRANSPORT_ETHERNET))
    assertEquals(false, on(NetworkCapabilities.TRANSPORT_CELLULAR))
  }

  @Test
  fun identifiesLanguageByScript() {
    // A script answer is reported with confidence 0.75 and und with 0.0; the stub identifier
    // itself gives only a code.
    assertEquals(mapOf("lang" to "ru", "confidence" to 0.75), map { m, p -> m.identifyLanguage("Привет, как дела?", p) })
    assertEquals(mapOf("lang" to "zh", "confidence" to 0.75), map { m, p -> m.identifyLanguage("你好，世界", p) })
    // The only word is a, which is in none of the stub's common-word sets, so every count is zero
    // and the answer is und.
    assertEquals(mapOf("lang" to "und", "confidence" to 0.0), map { m, p -> m.identifyLanguage(" a ", p) })
  }

  @Test
  fun modelsDownloadListAndDelete() {
    assertEquals(true, call { m, p -> m.ensureModels("en", "fr", p) }.resolved())
    assertEquals(setOf("en", "fr"), downloaded())
    // Both hyphen and underscore region tags resolve to the same models as en and fr.
    assertEquals(mapOf("ready" to true), map { m, p -> m.modelsReady("en-US", "fr_CA", p) })

    assertEquals(true, call { m, p -> m.deleteModel("fr", p) }.resolved())
    assertEquals(setOf("en"), downloaded())
    assertEquals(mapOf("ready" to false), map { m, p -> m.modelsReady("en", "fr", p) })

    // Locale tags reduce to ML Kit's codes: fil is tl, any zh tag is zh.
    call { m, p -> m.ensureModels("fil", "zh_Hant_TW", p) }.resolved()
    // en is still present from the first ensureModels, because deleting fr left it alone.
    assertEquals(setOf("en", "tl", "zh"), downloaded())
    // ml is not in the stub's supported set, so the pair is rejected before anything is
    // downloaded.
    assertEquals("bad_lang", call { m, p -> m.ensureModels("ml", "en", p) }.code)
    assertEquals("bad_lang", call { m, p -> m.deleteModel("xx", p) }.code)
  }

  @Test
  fun translateDownloadsAndRetriesOnce() {
    // The input is trimmed before it is translated, and the stub marks the result with the target
    // code.
    assertEquals("[de] Hello", call { m, p -> m.translate("  Hello  ", "en", "de", p) }.resolved())
    assertEquals(setOf("en", "de"), downloaded())
    assertEquals("", call { m, p -> m.translate("   ", "en", "de", p) }.resolved())
    // Once both tags reduce to en, the trimmed text comes back unmarked, so no translator is used.
    assertEquals("Hello", call { m, p -> m.translate(" Hello ", "en-GB", "en_US", p) }.resolved())
    assertEquals("bad_lang", call { m, p -> m.translate("Hello", "en", "ml", p) }.code)

    // A model deleted after use is fetched again.
    call { m, p -> m.deleteModel("de", p) }.resolved()
    // The stub Translator fails while a model is missing, so this passes only if the module
    // downloads the models again after the failure and retries.
    assertEquals("[de] Bye", call { m, p -> m.translate("Bye", "en", "de", p) }.resolved())
  }
}
