package com.mibetro.logger

/**
 * The simplest structure to define variable with semantic type.
 */
data class LogArgument(
  val value: Any?,

  /**
   * Semantic type of the value.
   */
  val type: LogType = LogType.UNSPECIFIED,
) {
  /**
   * Delegates to TimberMessageFormatter, replacing the data class default in string templates.
   */
  override fun toString(): String {
    return TimberMessageFormatter.toStringParam(this)
  }
}
