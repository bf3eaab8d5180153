/*
 * Exercises the offline NLLB path of ObsidioTranslateModule and its NllbTokenizer against a model
 * pack loaded from the test resources. Each module call hands over a JsPromise and waits for it to
 * settle, so a rejection is read from its code and a success from resolved(). The engine's state
 * carries from one call to the next on the same module, which makes the order of calls in each
 * test matter: initialize, translate, release and invalidate are checked in sequence. The last
 * test pins the tokenizer's exact ids.
 */
package network.obsidio.wallet

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NllbTest {
  @get:Rule val temp = TemporaryFolder()

  /**
   * The pack is the directory holding the SentencePiece model resource; every other pack file is
   * expected beside it, and the second test copies them from here.
   */
  private val pack = File(javaClass.getResource("/nllb/sentencepiece.bpe.model")!!.toURI()).parentFile!!
  private val module = ReactHost.module<ObsidioTranslateModule>()

  /**
   * Blocks until the module settles the promise, idling the main looper meanwhile, and fails after
   * ten seconds.
   */
  private fun call(method: (ObsidioTranslateModule, JsPromise) -> Unit): JsPromise =
    JsPromise().also { method(module, it) }.await()

  @Test
  fun translatesOfflineThroughTheEngine() {
    val sentence = "Hello world, how are you today?"
    // Before any initialize, translate rejects with nllb_not_ready instead of loading the pack
    // itself.
    assertEquals("nllb_not_ready", call { m, p -> m.nllbTranslate(sentence, "en", "fr", p) }.code)

    assertEquals(true, call { m, p -> m.nllbInitialize("file://${pack.absolutePath}", p) }.resolved())
    assertEquals(true, call { m, p -> m.nllbIsReady(p) }.resolved())
    assertEquals(sentence, call { m, p -> m.nllbTranslate(sentence, "en", "fr", p) }.resolved())
    // An unsupported target rejects with a different code than not_ready, and the engine stays
    // loaded, since the release after it still succeeds.
    assertEquals("nllb_translate", call { m, p -> m.nllbTranslate(sentence, "en", "xx", p) }.code)

    assertEquals(true, call { m, p -> m.nllbRelease(p) }.resolved())
    assertEquals(false, call { m, p -> m.nllbIsReady(p) }.resolved())
    assertEquals(true, call { m, p -> m.nllbInitialize(pack.absolutePath, p) }.resolved())
    assertEquals("The phone is ringing", call { m, p -> m.nllbTranslate("The phone is ringing", "en", "de", p) }.resolved())

    // Teardown releases the engine after the worker's last task, so an initialize handed over
    // just before it leaves nothing open.
    val tornDown = ReactHost.module<ObsidioTranslateModule>()
    val initialize = JsPromise()
    tornDown.nllbInitialize(pack.absolutePath, initialize)
    // Invalidate is called before the initialize promise has been awaited.
    tornDown.invalidate()
    assertEquals(true, initialize.resolved())
    assertEquals(false, JsPromise().also { tornDown.nllbIsReady(it) }.resolved())
  }

  @Test
  fun packMissingAFileIsRejected() {
    val partial = temp.newFolder("pack")
    // Copies all pack files except those whose names start with decoder_with_past, so exactly that
    // decoder is missing.
    pack.listFiles()!!.filter { !it.name.startsWith("decoder_with_past") }.forEach { it.copyTo(File(partial, it.name)) }
    val answer = call { m, p -> m.nllbInitialize(partial.absolutePath, p) }
    assertEquals("nllb_init", answer.code)
    assertTrue(answer.message!!.contains("decoder_with_past_model_quantized.onnx"))
    assertEquals(false, call { m, p -> m.nllbIsReady(p) }.resolved())
  }

  @Test
  fun tokenizerRules() {
    val tokenizer = NllbTokenizer().also { it.initialize(pack) }
    // Ids as SentencePiece gives them (spm_encode: 68 65 20 80 107 85 83 86 5 79 111), plus one,
    // behind eng_Latn (120 pieces + 1 + its index 46) and before </s>.
    val ids = tokenizer.encode("Hello world, how are you today?", "eng_Latn")
    assertArrayEquals(longArrayOf(167, 69, 66, 21, 81, 108, 86, 84, 87, 6, 80, 112, 2), ids)
    assertEquals("Hello world, how are you today?", tokenizer.decode(ids))
    // By the rule above, 177 = 120 + 1 + 56, so fra_Latn sits at index 56.
    assertEquals(177L, tokenizer.getTargetLangTokenId("fra_Latn"))
    assertEquals(120L + 1 + 201, tokenizer.getTargetLangTokenId("zul_Latn"))

    // Characters outside the vocabulary are <unk>, and decoding drops them.
    val unknown = tokenizer.encode("Good  call,\tquiz", "eng_Latn")
    assertArrayEquals(longArrayOf(167, 91, 25, 108, 92, 3, 110, 101, 3, 2), unknown)
    // The double space comes back as one space, and the characters encoded as <unk> are gone,
    // which is why quiz decodes as ui.
    assertEquals("Good call, ui", tokenizer.decode(unknown))
  }
}
