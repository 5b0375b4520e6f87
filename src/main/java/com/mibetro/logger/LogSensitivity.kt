package com.mibetro.logger

/**
 * Defines the sensitivity grade of variable's information.
 */
enum class LogSensitivity {
  /**
   * Declared from least to most sensitive, so ordinal order follows the grade.
   */
  NOT_SENSITIVE,
  SENSITIVE,
  SECRET
}
