package com.mibetro.logger

import java.util.UUID

/**
 * This is a fake exception which is sent to logs.
 * So, we could extract its stacktrace location as main reason
 * to see exact place where this log was sent.
 */
class SendLogsFirebaseException(
  /**
   * Generates a random identifier as soon as we don't have any information about what exactly is in
   * the stacktrace we can at least link with the reported error.
   */
  val id: String = UUID.randomUUID().toString()
) : Exception("Exception ID: $id")
