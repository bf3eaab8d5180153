/*
 * Stand-in for ML Kit's TranslateRemoteModel (com.google.mlkit:translate): the downloadable model
 * of one language.
 */
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel

class TranslateRemoteModel private constructor(val language: String) : RemoteModel(language) {
  class Builder(private val language: String) {
    fun build(): TranslateRemoteModel = TranslateRemoteModel(language)
  }
}
