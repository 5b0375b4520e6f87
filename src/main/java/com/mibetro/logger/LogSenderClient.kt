package com.mibetro.logger

interface LogSenderClient {

  /**
   * Sends logs to Firebase Crashlytics and returns a generated ID for this exception,
   * so we all know it to provide error report. This should be uniquely identified with this crash
   * report.
   */
  fun sendLogs(): String
}
