package com.mibetro.logger

import timber.log.Timber

/**
 * This class is responsible what kind of plant [Timber.Tree] to be used, either [DebugTree] in
 * debug mode or [CrashlyticsTree] otherwise.
 */
class Logger private constructor(isDebug: Boolean) {

  companion object {
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var instance: Logger

    /**
     * Calling again is allowed: init uproots every tree before planting the new one.
     */
    fun initialize(isDebug: Boolean) { instance = Logger(isDebug) }
  }

  init {
    // Removing existing trees
    Timber.uprootAll()

    Timber.plant(timberTree(isDebug))
  }

  private fun timberTree(isDebug: Boolean): Timber.Tree =
    when {
      isDebug -> DebugTree()
      else -> CrashlyticsTree()
    }
}
