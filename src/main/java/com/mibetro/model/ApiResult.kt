/*
 * Holds either successful data or an ApiError; Error extends ApiResult<Nothing>, so it fits any
 * ApiResult type.
 */
package com.mibetro.model

sealed class ApiResult<out R> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val error: ApiError) : ApiResult<Nothing>()
}
