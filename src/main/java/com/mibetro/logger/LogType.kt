package com.mibetro.logger

/**
 * Semantic types of logged values.
 */
enum class LogType {
  /**
   * Type is not defined.
   */
  UNSPECIFIED,

  /**
   * Phone number/Email/etc
   */
  USER_IDENTIFIER,

  /**
   * Random strings typed by a user.
   */
  USER_INPUT,

  /**
   * DB ids, locations, etc
   */
  DATA_ID,

  /**
   * Including tokens and other kinds of secrets,
   */
  PASSWORD,

  /**
   * Phone number/Email/etc
   */
  PERSONAL_DATA,

  /**
   * Network failures
   */
  NETWORK
}
