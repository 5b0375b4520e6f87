/*
 * Sends each Timber log line to Crashlytics, prefixed with a priority icon and the calling
 * thread's name and id, and records any attached throwable as a non-fatal unless its class is
 * muted.
 */
package com.mibetro.logger

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

  private companion object {
    val mutedExceptions = setOf("java.net.UnknownHostException", "kotlinx.coroutines.JobCancellationException")
  }

  private val firebaseCrashlytics = FirebaseCrashlytics.getInstance()

  private fun prepareMessage(priority: Int, message: String): String {
    val thread = Thread.currentThread()
    val threadPrefix = "[${thread.name}:${thread.id}]"

    return "${LogEmoji.fromPriority(priority).icon} $threadPrefix: $message"
  }

  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    firebaseCrashlytics.log(prepareMessage(priority, message))

    // Compared by exact qualified name, so subclasses of a muted type are still recorded.
    if (t != null && t::class.qualifiedName !in mutedExceptions) {
      // Lets a reported log request be matched with the ID returned to the user.
      (t as? SendLogsFirebaseException)?.id?.let {
        firebaseCrashlytics.setCustomKey("send_logs_exception_id", it)
      }

      firebaseCrashlytics.recordException(t)
    }
  }
}
