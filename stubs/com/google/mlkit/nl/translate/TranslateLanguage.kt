/*
 * Stand-in for ML Kit's TranslateLanguage (com.google.mlkit:translate): the language codes that
 * ML Kit translation supports.
 */
package com.google.mlkit.nl.translate

object TranslateLanguage {
  private val SUPPORTED = setOf(
    "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
    "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
    "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
    "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
  )

  /** The supported code for a BCP-47 tag's language, or null when it is not supported. */
  @JvmStatic
  fun fromLanguageTag(languageTag: String): String? =
    languageTag.substringBefore('-').lowercase().takeIf { it in SUPPORTED }
}
