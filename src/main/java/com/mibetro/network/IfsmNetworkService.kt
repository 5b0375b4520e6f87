package com.mibetro.network

import com.mibetro.model.DiscoveryResponse
import com.mibetro.model.IfsmResponse

import retrofit2.http.GET
import retrofit2.http.Query

interface IfsmNetworkService {
    companion object {
        /**
         * Built on each access from the current client. This needs RetrofitClient.create to have
         * returned true.
         */
        val api get() = RetrofitClient.getApi(IfsmNetworkService::class.java)
    }

    /**
     * The leading slash makes Retrofit keep only the host of the base URL.
     */
    @GET("/discoveryApi/api/Domain/FarmDomain")
    suspend fun getDiscovery(@Query("company") company: String): IfsmResponse<DiscoveryResponse>?
}
