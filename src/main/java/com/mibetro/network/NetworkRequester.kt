/*
 * Runs a suspending API call on the given dispatcher (IO by default) and wraps the outcome in an
 * ApiResult, turning null replies and thrown exceptions into errors instead of letting them
 * escape.
 */
package com.mibetro.network

import com.mibetro.model.ApiError
import com.mibetro.model.ApiResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

const val CODE_UNKNOWN = 0

const val FAIL_MESSAGE = "MESSAGE_FAIL"

suspend inline fun <reified T> apiRequest(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    crossinline apiCall: suspend () -> T?
): ApiResult<T> = withContext(dispatcher) {
    try {
        val response = apiCall()

        // A null reply counts as a failure and becomes Error(CODE_UNKNOWN, FAIL_MESSAGE).
        if (response != null) {
            ApiResult.Success(response)
        } else {
            ApiResult.Error(ApiError(CODE_UNKNOWN, FAIL_MESSAGE))
        }
    } catch (exception: CancellationException) {
        ApiResult.Error(ApiError(CODE_UNKNOWN, exception.message))
    } catch (exception: HttpException) {
        // HTTP failures keep their status, so a 404 reply becomes ApiError(404, its status
        // message).
        ApiResult.Error(ApiError(exception.code(), exception.message()))
    } catch (exception: Exception) {
        ApiResult.Error(ApiError(CODE_UNKNOWN, exception.message))
    }
}
