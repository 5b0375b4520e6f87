/*
 * Handles an uncaught exception by logging it as a UI or worker failure, showing the exception
 * screen, then chaining to the previous default handler.
 */
package com.mibetro.logger

import android.os.Handler
import com.mibetro.MibetroApplication
import com.mibetro.common.ui.lifecycle.ExceptionActivity
import timber.log.Timber

/**
 * Catches unhandled exception(uncaughtException) and sends report to Firebase
 */
class MibetroExceptionHandler(
    private val threadId: Long,
    val handler: Handler,
    val context: MibetroApplication
) : Thread.UncaughtExceptionHandler {

  /**
   * Read at construction, so it holds whatever default was installed before this handler replaced
   * it.
   */
  private val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

  override fun uncaughtException(thread: Thread, ex: Throwable) {
    Timber.d("UNCAUGHT ERROR HAPPENED")

    if (Thread.currentThread().id == threadId) {
      Timber.e(ex, "BROKEN UI")
    } else {
      Timber.e(ex, "BROKEN WORKER")
    }

    ExceptionActivity.show(context, context.isLoggedIn())

    Timber.d("reporting error ${ex.javaClass.name}")
    defaultUncaughtExceptionHandler?.uncaughtException(thread, ex)
  }
}
