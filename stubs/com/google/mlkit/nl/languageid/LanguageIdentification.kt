/*
 * Stand-in for ML Kit's LanguageIdentification (com.google.mlkit:language-id): hands out
 * identifiers.
 */
package com.google.mlkit.nl.languageid

object LanguageIdentification {
  @JvmStatic
  fun getClient(options: LanguageIdentificationOptions): LanguageIdentifier = LanguageIdentifier(options)
}
