/*
 * Error code with an optional message, carried by ApiResult.Error.
 */
package com.mibetro.model

data class ApiError(
    val code: Int,
    val message: String?,
)
