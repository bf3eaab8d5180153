/*
 * Exposes on-device translation to React Native through ML Kit, plus a separate NLLB engine,
 * language identification, model download management and a device capability report. Locale tags
 * from JavaScript are reduced to base codes and mapped to ML Kit codes before use. ML Kit
 * translators are cached per "source>target" pair in one shared map: ensureModels and translate
 * fill it, deleteModel evicts from it, and invalidate closes everything. NLLB work is queued on
 * one worker thread, so nllbInitialize must be queued before nllbTranslate for a translation to
 * succeed.
 */
package network.obsidio.wallet

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Translation + device capability + language identification — ML Kit on Android.
 *
 * Incoming locale tags are normalized to base-language codes before they are
 * handed to ML Kit.
 */
class ObsidioTranslateModule(private val reactContext: ReactApplicationContext)
  : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ObsidioTranslate"

  /**
   * Keys look like "en>fr", built from ML Kit codes. ensureModels replaces the entry for its pair,
   * while translate only adds one when the pair is absent.
   */
  private val translators = ConcurrentHashMap<String, Translator>()

  // Language identification with a 0.65 confidence threshold.
  private val lid = LanguageIdentification.getClient(
    LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.65f).build()
  )

  // On-device NLLB engine. One engine instance, one worker thread.
  private val nllb = NllbOrtEngine()
  /**
   * Having a single thread means initialize, translate and release never overlap and run in the
   * order they were queued.
   */
  private val nllbExecutor = Executors.newSingleThreadExecutor()

  /**
   * Called when React Native tears the module down. Each close is wrapped separately so that one
   * failure does not stop the remaining resources from being released.
   */
  override fun invalidate() {
    translators.values.forEach { try { it.close() } catch (_: Exception) {} }
    translators.clear()
    try { lid.close() } catch (_: Exception) {}
    // Stop the worker thread before releasing the engine: shutdownNow discards NLLB tasks that are
    // still queued, and awaitTermination waits for the one already running, so the release is last.
    try { nllbExecutor.shutdownNow(); nllbExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS) } catch (_: Exception) {}
    try { nllb.release() } catch (_: Exception) {}
    super.invalidate()
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  companion object {
    /**
     * Canonical base-language code: lowercase, unify '_' to '-', collapse any
     * zh-* tag to "zh" and drop script/region subtags.
     */
    fun normalizeLang(raw: String): String {
      // Worked example: "pt_BR" becomes "pt-br" and then "pt", and "zh_Hant_TW" becomes "zh". A
      // tag with no '-' is returned whole after trimming and lowercasing.
      val t = raw.trim().lowercase().replace('_', '-')
      if (t.startsWith("zh")) return "zh"
      return t.split("-")[0]
    }

    /**
     * Maps a locale tag to an ML Kit translation language code, or null if
     * unsupported. Known codes are listed explicitly; anything else falls back
     * to ML Kit's own tag lookup.
     */
    private fun toMlKitLang(raw: String): String? {
      // The mapping also renames "fil" to "tl". For codes not listed, ML Kit's fromLanguageTag
      // returns null when the language is unsupported, which callers treat as "bad_lang".
      val l = normalizeLang(raw)
      return when (l) {
        "ml" -> null
        "en" -> "en"
        "ar" -> "ar"
        "bn" -> "bn"
        "zh" -> "zh"; "cs" -> "cs"; "nl" -> "nl"
        "fa" -> "fa"; "fr" -> "fr"; "de" -> "de"
        "el" -> "el"; "gu" -> "gu"; "hi" -> "hi"
        "id" -> "id"; "it" -> "it"; "ja" -> "ja"; "kn" -> "kn"
        "ko" -> "ko"; "mr" -> "mr"
        "ms" -> "ms"; "pl" -> "pl"; "pt" -> "pt"
        "ro" -> "ro"; "ru" -> "ru"; "es" -> "es"
        "sv" -> "sv"; "ta" -> "ta"; "te" -> "te"; "th" -> "th"; "tl" -> "tl"
        "fil" -> "tl"; "tr" -> "tr"; "uk" -> "uk"; "ur" -> "ur"; "vi" -> "vi"
        else -> TranslateLanguage.fromLanguageTag(l)
      }
    }
  }

  // ── Device capability ─────────────────────────────────────────────────────

  @ReactMethod
  fun getDeviceProfile(promise: Promise) {
    try {
      // If the service is missing, mem stays zeroed, so ramMb is 0 and "weak" comes out false
      // rather than true.
      val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      val mem = ActivityManager.MemoryInfo()
      am?.getMemoryInfo(mem)
      val ramMb = (mem.totalMem / (1024L * 1024L)).toInt()
      val avail = (mem.availMem / (1024L * 1024L)).toInt()
      var freeMb = -1
      try {
        reactContext.filesDir?.absolutePath?.let { path ->
          val stat = StatFs(path)
          // Worked example: 1,000,000 available blocks of 4096 bytes is 4,096,000,000 bytes, which
          // divided by 1,048,576 gives about 3906 MB.
          freeMb = (stat.availableBlocksLong * stat.blockSizeLong / (1024L * 1024L)).toInt()
        }
      } catch (_: Exception) {
        // Keep -1 when free space can't be read.
      }

      val out = Arguments.createMap()
      out.putInt("ramMb", ramMb)
      out.putInt("availRamMb", avail)
      out.putInt("freeDiskMb", freeMb)
      // Only totals from 1 to 3071 MB (just under 3 GiB) count as weak. So 2048 gives true, 4096
      // gives false, and an unreadable total of 0 gives false.
      out.putBoolean("weak", ramMb in 1..3071)
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("profile_err", e)
    }
  }

  @ReactMethod fun isWifiConnected(promise: Promise) {
    try { promise.resolve(wifiOk()) } catch (e: Exception) { promise.reject("wifi_err", e) }
  }

  // ── Language identification ───────────────────────────────────────────────

  @ReactMethod
  fun identifyLanguage(text: String, promise: Promise) {
    // Input is capped at 800 characters after trimming. Text shorter than 2 characters is answered
    // with "und" and confidence 0 without calling ML Kit.
    val clipped = text.trim().take(800)
    if (clipped.length < 2) {
      promise.resolve(Arguments.createMap().apply {
        putString("lang", "und"); putDouble("confidence", 0.0)
      }); return
    }
    lid.identifyLanguage(clipped)
      .addOnSuccessListener { code ->
        val out = Arguments.createMap()
        // Answers that are blank, null or "und" map to "und"; anything else is normalized, so
        // "zh-Latn" becomes "zh".
        val lang = if (code != null && code.isNotBlank() && code != "und") normalizeLang(code) else "und"
        out.putString("lang", lang)
        // Fixed confidence whenever ML Kit gave a usable answer.
        out.putDouble("confidence", if (lang == "und") 0.0 else 0.75)
        promise.resolve(out)
      }
      .addOnFailureListener { e -> promise.reject("lid_err", e) }
  }

  // ── Model management ──────────────────────────────────────────────────────

  @ReactMethod fun listDownloaded(promise: Promise) {
    RemoteModelManager.getInstance()
      .getDownloadedModels(TranslateRemoteModel::class.java)
      .addOnSuccessListener { models ->
        val arr = Arguments.createArray()
        // Model languages are normalized before reaching JavaScript, so the returned codes match
        // the base codes JavaScript sends in.
        models.forEach { arr.pushString(normalizeLang(it.language)) }
        promise.resolve(arr)
      }
      .addOnFailureListener { e -> promise.reject("list_err", e) }
  }

  /** Delete a model's file(s) from disk and evict its cached translator. */
  @ReactMethod fun deleteModel(lang: String, promise: Promise) {
    val code = toMlKitLang(lang)
      ?: return promise.reject("bad_lang", "Unsupported language: $lang")
    val model = TranslateRemoteModel.Builder(code).build()
    RemoteModelManager.getInstance().deleteDownloadedModel(model)
      .addOnSuccessListener {
        // Drop cached translators tied to this language so a re-download is used.
        val stale = translators.keys.filter { it.startsWith("$code>") || it.endsWith(">$code") }
        stale.forEach { translators.remove(it)?.close() }
        promise.resolve(true)
      }
      .addOnFailureListener { e -> promise.reject("delete_err", e) }
  }

  /** True iff BOTH the source and target language models are on-device. */
  @ReactMethod fun modelsReady(sourceLang: String, targetLang: String, promise: Promise) {
    val src = toMlKitLang(sourceLang)
    val tgt = toMlKitLang(targetLang)
    if (src == null || tgt == null) {
      return promise.reject("bad_lang", "Unsupported pair $sourceLang→$targetLang")
    }
    // A same-language pair needs no model and is reported ready without querying the model
    // manager.
    if (src == tgt) {
      promise.resolve(Arguments.createMap().apply { putBoolean("ready", true) }); return
    }
    RemoteModelManager.getInstance()
      .getDownloadedModels(TranslateRemoteModel::class.java)
      .addOnSuccessListener { models ->
        val codes = models.map { it.language }.toSet()
        // This compares ML Kit's raw model codes against the mapped codes, not against normalized
        // ones.
        val ready = codes.contains(src) && codes.contains(tgt)
        promise.resolve(Arguments.createMap().apply { putBoolean("ready", ready) })
      }
      .addOnFailureListener { e -> promise.reject("ready_err", e) }
  }

  /** Ensure both source + target translation models are downloaded (on-device). */
  @ReactMethod fun ensureModels(sourceLang: String, targetLang: String, promise: Promise) {
    val src = toMlKitLang(sourceLang)
    val tgt = toMlKitLang(targetLang)
    if (src == null || tgt == null) {
      return promise.reject("bad_lang", "Unsupported pair $sourceLang→$targetLang")
    }
    if (src == tgt) { promise.resolve(true); return }

    val options = TranslatorOptions.Builder()
      .setSourceLanguage(src).setTargetLanguage(tgt).build()

    val translator = Translation.getClient(options)
    // Caching the translator here lets a later translate call for the same pair reuse it; the one
    // it replaces is closed.
    translators.put("$src>$tgt", translator)?.close()

    // No requirements are set on the builder, so this download is not limited to Wi-Fi.
    val conditions = DownloadConditions.Builder().build()
    translator.downloadModelIfNeeded(conditions)
      .addOnSuccessListener { promise.resolve(true) }
      .addOnFailureListener { e -> promise.reject("download_err", e) }
  }

  /**
   * Translate text on-device. If the first attempt fails, the model is
   * downloaded and the translation retried once.
   */
  @ReactMethod fun translate(text: String, sourceLang: String, targetLang: String, promise: Promise) {
    val src = toMlKitLang(sourceLang)
    val tgt = toMlKitLang(targetLang)
    if (src == null || tgt == null) {
      return promise.reject("bad_lang", "Unsupported pair $sourceLang→$targetLang")
    }
    val clipped = text.trim()
    // Whitespace-only input resolves to an empty string without any ML Kit call, and a
    // same-language pair returns the trimmed text unchanged.
    if (clipped.isEmpty()) { promise.resolve(""); return }
    if (src == tgt) { promise.resolve(clipped); return }

    val key = "$src>$tgt"
    val translator = translators[key] ?: run {
      val options = TranslatorOptions.Builder()
        .setSourceLanguage(src).setTargetLanguage(tgt).build()
      val created = Translation.getClient(options)
      // putIfAbsent returns the entry that won if another thread stored one first. That way both
      // callers use the same translator for the key.
      translators.putIfAbsent(key, created) ?: created
    }

    // Only the first 4000 characters are translated, so a 5000-character input loses its last 1000
    // characters.
    translator.translate(clipped.take(4000))
      .addOnSuccessListener { result -> promise.resolve(result) }
      .addOnFailureListener { e ->
        // Possibly the model isn't downloaded yet: fetch it, then retry once.
        // If the download fails, reject with the original error.
        val conditions = DownloadConditions.Builder().build()
        // The retry uses the same translator and the same clipped text. Only one download and one
        // second attempt are made.
        translator.downloadModelIfNeeded(conditions)
          .addOnSuccessListener {
            translator.translate(clipped.take(4000))
              .addOnSuccessListener { r -> promise.resolve(r) }
              .addOnFailureListener { e2 -> promise.reject("translate_err", e2) }
          }
          .addOnFailureListener { promise.reject("translate_err", e) }
      }
  }

  // ── On-device NLLB (ORT) ──────────────────────────────────────────────────
  // All engine work runs on the single NLLB worker thread.

  @ReactMethod fun nllbInitialize(packDir: String, promise: Promise) {
    // Initialization runs on the worker thread so it cannot overlap a translate or release call
    // already in the queue.
    nllbExecutor.execute {
      try {
        nllb.initialize(packDir)
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("nllb_init", t.message, t)
      }
    }
  }

  @ReactMethod fun nllbIsReady(promise: Promise) {
    // This reads the engine's state on the calling thread instead of waiting behind queued NLLB
    // tasks.
    promise.resolve(nllb.isReady())
  }

  @ReactMethod fun nllbTranslate(text: String, sourceLang: String, targetLang: String, promise: Promise) {
    nllbExecutor.execute {
      try {
        // Because the readiness check runs on the worker, a translate queued right after
        // nllbInitialize sees the finished initialization even when JavaScript did not wait for
        // it.
        if (!nllb.isReady()) {
          promise.reject("nllb_not_ready", "Call nllbInitialize first")
          return@execute
        }
        promise.resolve(nllb.translate(text, sourceLang, targetLang))
      } catch (t: Throwable) {
        promise.reject("nllb_translate", t.message, t)
      }
    }
  }

  @ReactMethod fun nllbRelease(promise: Promise) {
    // Queuing the release places it after any translations that are already pending.
    nllbExecutor.execute {
      try {
        nllb.release()
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("nllb_release", t.message, t)
      }
    }
  }

  private fun wifiOk(): Boolean {
    val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return false
    val net = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(net) ?: return false
    // Ethernet counts as well as Wi-Fi. A missing service, network or capability set yields false.
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
  }
}
