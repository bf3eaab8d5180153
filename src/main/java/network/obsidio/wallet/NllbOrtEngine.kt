/*
 * Translates text offline using three ONNX models and a tokenizer, all loaded from one directory.
 * initialize must succeed before translate is called. It opens the encoder, first-pass decoder and
 * cached-decoder sessions plus the tokenizer, and release closes them and clears the ready flag.
 * translate maps two-letter codes to model language codes, then runInference encodes the text,
 * runs the encoder once and seeds a key/value cache with one decoder pass. It then picks the
 * highest-scoring token step by step until EOS or the length cap. initialize, translate and
 * release share one lock, so sessions cannot be closed while a translation is running.
 */
package network.obsidio.wallet

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.util.Log
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.Locale

/**
 * Offline NLLB translator backed by ONNX Runtime.
 *
 * Run scheme (greedy, no beam search):
 *   1. Encoder runs once per call.
 *   2. A first decoder pass fills the key/value cache.
 *   3. decoder_with_past then emits one token per step, reusing the
 *      encoder part of the cache and refreshing the decoder part.
 */
class NllbOrtEngine {
  /**
   * Used to build every tensor in runInference; release leaves it set.
   */
  private var ortEnv: OrtEnvironment? = null
  private var encoderSession: OrtSession? = null
  private var decoderSession: OrtSession? = null
  private var decoderWithPastSession: OrtSession? = null
  private var tokenizer: NllbTokenizer? = null

  /**
   * Volatile so isReady can read it without taking the lock that initialize and release hold while
   * changing it.
   */
  @Volatile
  private var initialized = false

  fun isReady(): Boolean = initialized

  @Synchronized
  @Throws(OrtException::class)
  fun initialize(modelDirPath: String) {
    // A second call on a ready engine does nothing, even with a different directory, so release
    // must be called first to load other models.
    if (initialized) return
    val dirPath = modelDirPath.removePrefix("file://")
    val dir = File(dirPath)
    if (!dir.exists() || !dir.isDirectory) {
      throw IllegalStateException("Model directory missing: $dirPath")
    }
    // The three models may sit in an onnx/ subfolder, but the tokenizer is looked up only in the
    // directory itself.
    val encoderFile = resolve(dir, ENCODER_FILENAME)
    val decoderFile = resolve(dir, DECODER_FILENAME)
    val decoderWithPastFile = resolve(dir, DECODER_WITH_PAST_FILENAME)
    val tokenizerFile = File(dir, TOKENIZER_FILENAME)
    Log.i(TAG, "initialize dir=$dirPath")
    Log.i(TAG, "  encoder=${encoderFile.exists()} ${encoderFile.length()}")
    Log.i(TAG, "  decoder=${decoderFile.exists()} ${decoderFile.length()}")
    Log.i(TAG, "  decoderWithPast=${decoderWithPastFile.exists()} ${decoderWithPastFile.length()}")
    Log.i(TAG, "  spm=${tokenizerFile.exists()} ${tokenizerFile.length()}")
    if (!encoderFile.exists() || !decoderFile.exists() || !decoderWithPastFile.exists() || !tokenizerFile.exists()) {
      throw IllegalStateException(
        "NLLB files missing. Need $ENCODER_FILENAME, $DECODER_FILENAME, $DECODER_WITH_PAST_FILENAME, $TOKENIZER_FILENAME in $dirPath"
      )
    }

    try {
      val env = OrtEnvironment.getEnvironment()
      ortEnv = env
      // The same options are shared by all three sessions.
      val options = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(4)
        setMemoryPatternOptimization(false)
        setCPUArenaAllocator(false)
      }
      // The sessions keep their own copy, so the options are closed once all three exist.
      options.use {
        encoderSession = env.createSession(encoderFile.absolutePath, options)
        decoderSession = env.createSession(decoderFile.absolutePath, options)
        decoderWithPastSession = env.createSession(decoderWithPastFile.absolutePath, options)
      }
      tokenizer = NllbTokenizer().also { it.initialize(dir) }
      initialized = true
      Log.i(TAG, "NLLB ready")
    } catch (e: Throwable) {
      Log.e(TAG, "init failed", e)
      release()
      throw e
    }
  }

  // Prefers the file directly in the model directory, then falls back to an "onnx/" subfolder.
  private fun resolve(dir: File, fileName: String): File {
    val direct = File(dir, fileName)
    if (direct.exists()) return direct
    val nested = File(dir, "onnx/$fileName")
    // When neither file exists the direct path is returned, so the existence check in initialize
    // reports the file as missing.
    return if (nested.exists()) nested else direct
  }

  @Synchronized
  @Throws(OrtException::class)
  fun translate(text: String, sourceIso: String, targetIso: String): String {
    if (!initialized) throw IllegalStateException("NLLB not initialized")
    // Blank input returns an empty string without touching the models; unsupported language codes
    // throw IllegalArgumentException from toNllbCode.
    if (text.isBlank()) return ""
    val src = toNllbCode(sourceIso)
    val tgt = toNllbCode(targetIso)
    return runInference(text, src, tgt)
  }

  @Synchronized
  fun release() {
    // Each close is guarded on its own so one failing session does not leave the others open;
    // every field is null-checked, so calling this before initialize just resets state.
    try {
      encoderSession?.close()
    } catch (_: Throwable) {
    }
    try {
      decoderSession?.close()
    } catch (_: Throwable) {
    }
    try {
      decoderWithPastSession?.close()
    } catch (_: Throwable) {
    }
    encoderSession = null
    decoderSession = null
    decoderWithPastSession = null
    tokenizer?.release()
    tokenizer = null
    initialized = false
  }

  @Throws(OrtException::class)
  private fun runInference(text: String, srcLang: String, tgtLang: String): String {
    // The caller holds the lock, so release cannot clear these sessions while this run is using
    // them.
    val env = ortEnv ?: error("ORT env missing")
    val encoder = encoderSession ?: error("encoder missing")
    val decoder = decoderSession ?: error("decoder missing")
    val decoderWithPast = decoderWithPastSession ?: error("decoder_with_past missing")
    val tokenizerInstance = tokenizer ?: error("tokenizer missing")
    var srcIds = tokenizerInstance.encode(text, srcLang)
    // Example: 250 source ids keep ids 0 to 190 and put EOS at index 191, giving exactly 192.
    if (srcIds.size > MAX_INPUT_TOKENS) {
      // Trim: keep the first tokens and append EOS.
      val trimmed = LongArray(MAX_INPUT_TOKENS).also { System.arraycopy(srcIds, 0, it, 0, MAX_INPUT_TOKENS - 1) }
      trimmed[MAX_INPUT_TOKENS - 1] = EOS_ID
      srcIds = trimmed
    }
    val seqLen = srcIds.size

    val inputIdsTensor = OnnxTensor.createTensor(
      env,
      LongBuffer.wrap(srcIds),
      longArrayOf(1L, seqLen.toLong())
    )
    // One unpadded sequence, so every position is marked as attended.
    val attentionMask = LongArray(seqLen) { 1L }
    val attentionTensor = OnnxTensor.createTensor(
      env,
      LongBuffer.wrap(attentionMask),
      longArrayOf(1L, seqLen.toLong())
    )

    // Run encoder once.
    val encoderResult = encoder.run(
      mapOf("input_ids" to inputIdsTensor, "attention_mask" to attentionTensor)
    )
    val encoderOut = encoderResult[0] as OnnxTensor

    // Generation starts from the target language token, which stays first in generatedIds and is
    // passed to decode along with the generated tokens.
    val targetLangToken = tokenizerInstance.getTargetLangTokenId(tgtLang)
    val generatedIds = ArrayList<Long>()
    generatedIds.add(targetLangToken)

    // --- KV-Cache First Pass ---
    val decoderInputs = mutableMapOf<String, OnnxTensor>(
      "input_ids" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(EOS_ID)), longArrayOf(1L, 1L)),
      "encoder_hidden_states" to encoderOut,
      "encoder_attention_mask" to attentionTensor
    )

    // The first decoder pass is fed EOS as its single input token, together with the encoder
    // output and mask.
    val firstPassResult = decoder.run(decoderInputs)
    // Split the cache: the encoder part from this pass is reused on every step,
    // the decoder part is replaced after each step.
    val fullPkv = extractKvCache(firstPassResult, env, decoderWithPast.inputNames)

    // Cache names containing .encoder. depend only on the encoder output and are kept for the
    // whole loop; every other entry is replaced by each step's outputs.
    val encoderCache = mutableMapOf<String, OnnxTensor>()
    val decoderCache = mutableMapOf<String, OnnxTensor>()
    for ((name, tensor) in fullPkv) {
      if (name.contains(".encoder.")) encoderCache[name] = tensor
      else decoderCache[name] = tensor
    }

    // The first-pass result can be closed because its cache tensors were cloned; encoderOut and
    // attentionTensor stay open for the steps.
    firstPassResult.close()
    decoderInputs["input_ids"]?.close()

    // --- Generation Loop ---
    for (step in 0 until MAX_OUTPUT_TOKENS) {
      val stepInputs = mutableMapOf<String, OnnxTensor>()
      // Each step feeds only the last token; earlier tokens reach the model through the decoder
      // cache.
      val lastToken = generatedIds.last()
      val stepTensor = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(lastToken)), longArrayOf(1L, 1L))
      stepInputs["input_ids"] = stepTensor

      // Some exports still take the encoder outputs as inputs of decoder_with_past.
      if (decoderWithPast.inputNames.contains("encoder_hidden_states")) {
        stepInputs["encoder_hidden_states"] = encoderOut
      }
      if (decoderWithPast.inputNames.contains("encoder_attention_mask")) {
        stepInputs["encoder_attention_mask"] = attentionTensor
      }

      // Map decoder-only cache
      stepInputs.putAll(decoderCache)

      // Encoder cache from the first pass.
      stepInputs.putAll(encoderCache)

      val stepResult = decoderWithPast.run(stepInputs)
      val logitsTensor = stepResult[0] as OnnxTensor
      val floatLogits = logitsTensor.floatBuffer
      val shape = logitsTensor.info.shape
      val vocabSize = shape.last().toInt()

      // Greedy choice: scans only the first vocabSize values of the logits buffer and keeps the
      // largest, the earliest index winning ties because the comparison is strict.
      var maxLogit = Float.NEGATIVE_INFINITY
      var nextToken = 0L
      for (v in 0 until vocabSize) {
        val value = floatLogits.get(v)
        if (value > maxLogit) {
          maxLogit = value
          nextToken = v.toLong()
        }
      }

      // Cleanup step inputs
      decoderCache.values.forEach { it.close() }
      // Once run has returned, this step's input token and the old decoder cache closed above are
      // no longer needed; encoderCache stays open for later steps.
      stepTensor.close()

      // EOS ends generation and is never added to the output; without it the loop stops after
      // MAX_OUTPUT_TOKENS new tokens.
      if (nextToken == EOS_ID) {
        stepResult.close()
        break
      }
      generatedIds.add(nextToken)

      // Extract NEW decoder-only cache for next step
      decoderCache.clear()
      // New cache entries are copied out before stepResult is closed, since closing a Result frees
      // its output tensors.
      decoderCache.putAll(extractDecoderOnlyKvCache(stepResult, env, decoderWithPast.inputNames))
      stepResult.close()
    }

    decoderCache.values.forEach { it.close() }
    // Frees the encoder cache, the encoder outputs and both input tensors once generation is over.
    encoderCache.values.forEach { it.close() }
    encoderResult.close()
    inputIdsTensor.close()
    attentionTensor.close()

    return tokenizerInstance.decode(generatedIds.toLongArray())
  }

  /**
   * Renames present outputs to past_key_values inputs, e.g. present.0.encoder.key becomes
   * past_key_values.0.encoder.key. Only names that decoder_with_past declares as inputs are kept,
   * and outputs that are not OnnxTensor are skipped.
   */
  private fun extractKvCache(outputs: OrtSession.Result, env: OrtEnvironment, expectedInputNames: Set<String>): Map<String, OnnxTensor> {
    val pkv = mutableMapOf<String, OnnxTensor>()
    for ((name, _) in outputs) {
      if (name.startsWith("present")) {
        val pkvName = name.replace("present", "past_key_values")

        // Filter: only clone if the second pass model actually expects it.
        if (expectedInputNames.contains(pkvName)) {
          val tensor = outputs.get(name).orElse(null) as? OnnxTensor ?: continue
          pkv[pkvName] = cloneTensor(tensor, env)
        }
      }
    }
    return pkv
  }

  /**
   * Same renaming and filtering as extractKvCache, but drops .encoder. entries, which the loop
   * keeps from the first pass.
   */
  private fun extractDecoderOnlyKvCache(outputs: OrtSession.Result, env: OrtEnvironment, expectedInputNames: Set<String>): MutableMap<String, OnnxTensor> {
    val pkv = mutableMapOf<String, OnnxTensor>()
    for ((name, _) in outputs) {
      if (name.startsWith("present") && !name.contains(".encoder.")) {
        val pkvName = name.replace("present", "past_key_values")
        if (expectedInputNames.contains(pkvName)) {
          val tensor = outputs.get(name).orElse(null) as? OnnxTensor ?: continue
          pkv[pkvName] = cloneTensor(tensor, env)
        }
      }
    }
    return pkv
  }

  /**
   * Reads the data as floats into a new array and wraps it in a fresh tensor of the same shape, so
   * the copy outlives the Result that owned the source.
   */
  private fun cloneTensor(tensor: OnnxTensor, env: OrtEnvironment): OnnxTensor {
    val shapeInfo = tensor.info.shape
    val floatBuffer = tensor.floatBuffer
    val data = FloatArray(floatBuffer.remaining())
    floatBuffer.get(data)
    return OnnxTensor.createTensor(
      env,
      FloatBuffer.wrap(data),
      shapeInfo
    )
  }


  companion object {
    private const val TAG = "NllbOrt"
    private const val ENCODER_FILENAME = "encoder_model_quantized.onnx"
    private const val DECODER_FILENAME = "decoder_model_quantized.onnx"
    private const val DECODER_WITH_PAST_FILENAME = "decoder_with_past_model_quantized.onnx"
    private const val TOKENIZER_FILENAME = "sentencepiece.bpe.model"
    private const val MAX_INPUT_TOKENS = 192

    private const val MAX_OUTPUT_TOKENS = 128

    private const val EOS_ID = 2L

    /** Maps the 2-letter ISO codes we use across the app to NLLB-200 codes. */
    private val ISO_TO_NLLB = mapOf(
      "en" to "eng_Latn",
      "ru" to "rus_Cyrl",
      "uk" to "ukr_Cyrl",
      "zh" to "zho_Hans",
      "hi" to "hin_Deva",
      "ta" to "tam_Taml",
      "te" to "tel_Telu",
      "kn" to "kan_Knda",
      "bn" to "ben_Beng",
      "mr" to "mar_Deva",
      "gu" to "guj_Gujr",
      "ms" to "zsm_Latn",
      "ml" to "mal_Mlym",
      "es" to "spa_Latn",
      "pt" to "por_Latn",
      "id" to "ind_Latn",
      "tr" to "tur_Latn",
      "ar" to "arb_Arab",
      "ja" to "jpn_Jpan",
      "ko" to "kor_Hang",
      "de" to "deu_Latn",
      "fr" to "fra_Latn",
      "it" to "ita_Latn",
      "pl" to "pol_Latn",
      "vi" to "vie_Latn",
      "th" to "tha_Thai",
      "tl" to "tgl_Latn",
      "ur" to "urd_Arab",
      "fa" to "pes_Arab",
      "nl" to "nld_Latn",
      "sv" to "swe_Latn",
      "ro" to "ron_Latn",
      "cs" to "ces_Latn",
      "el" to "ell_Grek",
    )

    /**
     * Trims, lowercases and drops any region suffix before lookup, so " pt-BR" becomes pt and maps
     * to por_Latn; codes missing from the table throw.
     */
    fun toNllbCode(iso: String): String {
      val norm = iso.trim().lowercase(Locale.ROOT).substringBefore('-')
      return ISO_TO_NLLB[norm]
        ?: throw IllegalArgumentException("Unsupported language for NLLB: $iso")
    }
  }
}
