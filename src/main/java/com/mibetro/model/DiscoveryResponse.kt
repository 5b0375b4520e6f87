/*
 * Gson model of a discovery reply, with capitalized JSON keys mapped to properties; every
 * parameter has a default, so a missing key leaves an empty string.
 */
package com.mibetro.model

import com.google.gson.annotations.SerializedName

data class DiscoveryResponse(
    @SerializedName("Domain")       val domain: String = "",
    @SerializedName("Name")         val name: String = "",
    @SerializedName("JCServiceUrl") val jcServiceUrl: String = "",
    @SerializedName("CorpUrl")      val corpUrl: String = "",
    @SerializedName("CNServiceUrl") val cnServiceUrl: String = "",
)
