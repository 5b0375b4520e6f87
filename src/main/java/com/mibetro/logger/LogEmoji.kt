/*
 * Maps an Android log priority to the icon that prefixes the loggers' messages.
 */
package com.mibetro.logger

import android.util.Log

enum class LogEmoji(val icon: String) {
    DEBUG("✅"),
    ERROR("\uD83D\uDED1"),
    INFO("ℹ️"),
    VERBOSE("\uD83D\uDCE2"),
    WARNING("⚠️");

    companion object {
        fun fromPriority(priority: Int): LogEmoji {
            return when {
                // ASSERT, being above ERROR, also gets the error icon; unmatched values fall back
                // to VERBOSE.
                priority >= Log.ERROR -> ERROR
                priority == Log.INFO -> INFO
                priority == Log.DEBUG -> DEBUG
                priority == Log.WARN -> WARNING
                else -> VERBOSE
            }
        }
    }
}
