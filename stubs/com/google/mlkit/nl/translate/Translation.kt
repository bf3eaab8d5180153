/*
 * Stand-in for ML Kit's Translation (com.google.mlkit:translate): hands out translators.
 */
package com.google.mlkit.nl.translate

object Translation {
  @JvmStatic fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
