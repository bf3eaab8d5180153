/*
 * Stand-in for ML Kit's Translator (com.google.mlkit:translate). No translation engine is rebuilt:
 * translate fails while the source or target model is not on the device (RemoteModelManager's
 * bookkeeping), and otherwise returns the text marked with the target code, e.g. "[fr] Hello".
 * downloadModelIfNeeded marks both models present. Answers are real play-services Tasks.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
  private val models = listOf(options.sourceLanguage, options.targetLanguage)
    .map { TranslateRemoteModel.Builder(it).build() }
  @Volatile private var closed = false

  fun translate(text: String): Task<String> {
    if (closed) return Tasks.forException(IllegalStateException("Translator is closed"))
    val manager = RemoteModelManager.getInstance()
    val missing = models.filterNot { manager.isModelDownloaded(it).result }.map { it.language }
    if (missing.isNotEmpty()) {
      return Tasks.forException(IllegalStateException("Model not downloaded: $missing"))
    }
    return Tasks.forResult("[${options.targetLanguage}] $text")
  }

  fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
    val manager = RemoteModelManager.getInstance()
    models.forEach { manager.download(it, conditions) }
    return Tasks.forResult(null)
  }

  override fun close() {
    closed = true
  }
}
