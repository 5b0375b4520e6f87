/*
 * Gson envelope holding a typed Data payload together with the server's Code, Message and optional
 * Pagination block.
 */
package com.mibetro.model

import com.google.gson.annotations.SerializedName

data class IfsmResponse<T>(
    @SerializedName("Data")
    val data: T? = null,
    @SerializedName("Code")
    val code: Int = 0,
    @SerializedName("Message")
    val message: String = "",
    @SerializedName("Pagination")
    val pagination: Pagination? = null
)
