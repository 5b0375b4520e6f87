/*
 * Looks up discovery data for a company over the network and publishes the outcome as a
 * DiscoveryDisplayData. The request runs on the IO dispatcher inside viewModelScope, and the
 * failures it catches are turned into ApiResult.Error. The outcome is then reduced to a data
 * payload or an error flag in discoveryLiveData.
 */
package com.mibetro.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mibetro.model.ApiError
import com.mibetro.model.ApiResult
import com.mibetro.model.DiscoveryResponse
import com.mibetro.model.IfsmResponse
import com.mibetro.network.IfsmNetworkService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class LoginViewModel : ViewModel() {

    /**
     * Each completed getDiscovery call posts one value here: data with isError false, or null data
     * with isError true.
     */
    val discoveryLiveData = MutableLiveData<DiscoveryDisplayData>()

    fun getDiscovery(company: String) {
        // Results go through postValue, which is safe to call from any thread.
        viewModelScope.launch {

            // Blocking network work runs off the main thread, and the launched coroutine resumes
            // with the mapped result.
            val apiServiceResult: ApiResult<IfsmResponse<DiscoveryResponse>> = withContext(Dispatchers.IO) {
                try {

                    val result = IfsmNetworkService.api
                        .getDiscovery(company)
                    // A null response is treated as a failure, with code 0 and message
                    // "MESSAGE_FAIL".
                    result?.let {
                        ApiResult.Success(data = result)
                    } ?: ApiResult.Error(error = ApiError(code = 0, message = "MESSAGE_FAIL"))
                } catch (e: CancellationException) {
                    ApiResult.Error(error = ApiError(code = 0, message = e.message))
                } catch (e: HttpException) {
                    // Keeps the HTTP status, so a 404 response becomes an ApiError with code 404.
                    ApiResult.Error(
                        error = ApiError(
                            code = e.code(),
                            message = e.message()
                        )
                    )
                } catch (e: Exception) {
                    // Any other exception becomes an ApiError with code 0 and the exception's
                    // message.
                    ApiResult.Error(error = ApiError(code = 0, message = e.message))
                }
            }
            when (apiServiceResult) {
                is ApiResult.Success -> {
                    // Only the inner data of the IfsmResponse reaches observers, and the wrapper
                    // is dropped.
                    discoveryLiveData.postValue(
                        DiscoveryDisplayData(
                            data = apiServiceResult.data.data,
                            isError = false
                        )
                    )
                }
                is ApiResult.Error -> {
                    // Error code and message are not passed on, so observers only learn that the
                    // request failed.
                    discoveryLiveData.postValue(
                        DiscoveryDisplayData(
                            data = null,
                            isError = true
                        )
                    )
                }

            }

        }

    }

}
