/*
 * Stand-in for ML Kit's LanguageIdentifier (com.google.mlkit:language-id). No model is rebuilt: it
 * names the language from the script most of the text's letters are in, and for Latin script
 * from a few common words, whose share of the words is the confidence. Below the options'
 * threshold, or with nothing recognised, the answer is "und". Answers are real play-services
 * Tasks.
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable

class LanguageIdentifier internal constructor(
  private val options: LanguageIdentificationOptions,
) : Closeable {

  fun identifyLanguage(text: String): Task<String> = Tasks.forResult(identify(text))

  override fun close() {}

  private fun identify(text: String): String {
    val scripts = text.filter { it.isLetter() }.groupingBy { Character.UnicodeScript.of(it.code) }.eachCount()
    val script = scripts.maxByOrNull { it.value }?.key ?: return UNDETERMINED
    if (script != Character.UnicodeScript.LATIN) return SCRIPT_LANGUAGES[script] ?: UNDETERMINED
    val words = text.lowercase().split(Regex("[^\\p{L}']+")).filter { it.isNotEmpty() }
    val best = COMMON_WORDS.mapValues { (_, common) -> words.count { it in common } }
      .maxByOrNull { it.value } ?: return UNDETERMINED
    val confidence = best.value.toFloat() / words.size
    return if (best.value > 0 && confidence >= options.confidenceThreshold) best.key else UNDETERMINED
  }

  private companion object {
    const val UNDETERMINED = "und"

    val SCRIPT_LANGUAGES = mapOf(
      Character.UnicodeScript.CYRILLIC to "ru",
      Character.UnicodeScript.HAN to "zh",
      Character.UnicodeScript.HIRAGANA to "ja",
      Character.UnicodeScript.KATAKANA to "ja",
      Character.UnicodeScript.HANGUL to "ko",
      Character.UnicodeScript.ARABIC to "ar",
      Character.UnicodeScript.HEBREW to "he",
      Character.UnicodeScript.GREEK to "el",
      Character.UnicodeScript.DEVANAGARI to "hi",
      Character.UnicodeScript.BENGALI to "bn",
      Character.UnicodeScript.GUJARATI to "gu",
      Character.UnicodeScript.TAMIL to "ta",
      Character.UnicodeScript.TELUGU to "te",
      Character.UnicodeScript.KANNADA to "kn",
      Character.UnicodeScript.THAI to "th",
    )

    val COMMON_WORDS = mapOf(
      "en" to setOf("the", "and", "is", "are", "you", "i", "to", "of", "hello", "how", "what", "this"),
      "fr" to setOf("le", "la", "les", "et", "est", "je", "tu", "vous", "bonjour", "merci", "un", "une"),
      "de" to setOf("der", "die", "das", "und", "ist", "ich", "du", "nicht", "hallo", "danke", "ein"),
      "es" to setOf("el", "los", "y", "es", "yo", "que", "hola", "gracias", "una", "por", "muy"),
      "it" to setOf("il", "lo", "gli", "e", "io", "che", "ciao", "grazie", "sono", "non", "uno"),
      "pt" to setOf("o", "os", "as", "eu", "você", "olá", "obrigado", "não", "um", "uma", "com"),
    )
  }
}
