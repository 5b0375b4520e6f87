@file:JvmName("LogArgumentKt")

package com.mibetro.logger

/**
 * Creates [LogArgument] from the instance
 */
@JvmOverloads
fun Any?.toLogArgument(type: LogType = LogType.UNSPECIFIED) = LogArgument(this, type)
