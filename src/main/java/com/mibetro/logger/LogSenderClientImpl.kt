/*
 * Logs a new id-carrying exception as an error and returns its id.
 */
package com.mibetro.logger

import timber.log.Timber

class LogSenderClientImpl : LogSenderClient {

  override fun sendLogs(): String = SendLogsFirebaseException()
    .also { Timber.e(it) }
    .id
}
