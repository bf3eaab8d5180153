/*
 * Stand-in for ML Kit's LanguageIdentificationOptions (com.google.mlkit:language-id): the least
 * confidence an answer must have to be given.
 */
package com.google.mlkit.nl.languageid

class LanguageIdentificationOptions private constructor(val confidenceThreshold: Float) {
  class Builder {
    private var threshold = 0.5f
    fun setConfidenceThreshold(confidenceThreshold: Float) = apply { threshold = confidenceThreshold }
    fun build(): LanguageIdentificationOptions = LanguageIdentificationOptions(threshold)
  }
}
