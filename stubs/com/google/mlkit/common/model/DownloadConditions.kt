/*
 * Stand-in for ML Kit's DownloadConditions (com.google.mlkit:common), which no registry reachable
 * here serves. The project builds it without requirements, so it holds none.
 */
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
  class Builder {
    fun build(): DownloadConditions = DownloadConditions()
  }
}
