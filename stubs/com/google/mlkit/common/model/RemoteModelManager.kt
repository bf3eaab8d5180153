/*
 * Stand-in for ML Kit's RemoteModelManager (com.google.mlkit:common). It keeps the bookkeeping of
 * which models are on the device, in memory: a download marks a model present, a delete removes
 * it, getDownloadedModels lists them. Nothing is fetched. Answers are real play-services Tasks.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

class RemoteModelManager private constructor() {
  private val downloaded = Collections.synchronizedSet(LinkedHashSet<RemoteModel>())

  fun <T : RemoteModel> getDownloadedModels(modelType: Class<T>): Task<Set<T>> =
    Tasks.forResult(synchronized(downloaded) { downloaded.filterIsInstance(modelType).toSet() })

  @Suppress("UNUSED_PARAMETER")
  fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
    downloaded.add(model)
    return Tasks.forResult(null)
  }

  fun deleteDownloadedModel(model: RemoteModel): Task<Void> {
    downloaded.remove(model)
    return Tasks.forResult(null)
  }

  fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(downloaded.contains(model))

  companion object {
    private val instance = RemoteModelManager()

    @JvmStatic fun getInstance(): RemoteModelManager = instance
  }
}
