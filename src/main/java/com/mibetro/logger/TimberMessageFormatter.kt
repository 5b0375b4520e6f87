/*
 * Renders log arguments as strings, masking or hashing each value by its type under settings that
 * a flow keeps replacing. init collects the flow in the given scope, and each emission overwrites
 * the shared current settings, so the defaults apply until the first one arrives.
 */
package com.mibetro.logger

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

object TimberMessageFormatter {

    private const val HASH_ALGORITHM = "SHA-256"
    private const val SECRET_VALUE = "***"
    private const val NUMBER_OF_HASH_CHARS = 8

    private var currentSettings: TimberFormatterSettings = TimberFormatterSettings()

    private fun formatNotSensitive(value: Any?): String =
        value.toString()

    private fun formatSensitive(value: Any?): String =
        hashedValue(value)

    // Salted SHA-256 as hex, shortened to its last characters.
    private fun hashedValue(value: Any?): String {
        val digest = MessageDigest.getInstance(HASH_ALGORITHM)
        val salt = currentSettings.salt
        val hash = digest.digest((value.toString() + salt).toByteArray(Charsets.UTF_8))
        // The 32-byte digest gives 64 hex characters and only the last 8 (the last 4 bytes) are
        // kept; a null value is hashed as the text null.
        return hash.joinToString("") { "%02x".format(it) }.takeLast(NUMBER_OF_HASH_CHARS)
    }

    fun init(scope: CoroutineScope, sensitivitySettings: Flow<TimberFormatterSettings>) {
        sensitivitySettings
            .onEach { currentSettings = it }
            .launchIn(scope)
    }

    fun toStringParam(logArgument: LogArgument): String {
        val mappedMessageParam = if (currentSettings.redactingEnabled) {
            // A type missing from the map gives null and falls to the plain branch, so only listed
            // types are hidden or hashed.
            when (currentSettings.sensitivitySettings[logArgument.type]) {
                LogSensitivity.SECRET -> SECRET_VALUE
                LogSensitivity.SENSITIVE -> formatSensitive(logArgument.value)
                else -> formatNotSensitive(logArgument.value)
            }
        } else {
            formatNotSensitive(logArgument.value)
        }
        return mappedMessageParam
    }
}
