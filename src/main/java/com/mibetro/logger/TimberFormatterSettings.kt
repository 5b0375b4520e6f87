/*
 * Per-type sensitivity, hashing salt and redaction switch, read by the log formatter.
 */
package com.mibetro.logger

data class TimberFormatterSettings(
    val sensitivitySettings: Map<LogType, LogSensitivity> = emptyMap(),
    val salt: String = "salt",
    val redactingEnabled: Boolean = true,
)
