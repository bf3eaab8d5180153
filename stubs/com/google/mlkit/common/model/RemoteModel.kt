/*
 * Stand-in for ML Kit's RemoteModel (com.google.mlkit:common): a model that is downloaded to the
 * device, named by modelName.
 */
package com.google.mlkit.common.model

abstract class RemoteModel(val modelName: String) {
  override fun equals(other: Any?): Boolean =
    other is RemoteModel && other.javaClass == javaClass && other.modelName == modelName

  override fun hashCode(): Int = modelName.hashCode()
}
