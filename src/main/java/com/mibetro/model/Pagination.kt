/*
 * Paging details that Gson reads from a response's Pagination block; each field falls back to
 * false or zero when its key is absent.
 */
package com.mibetro.model

import com.google.gson.annotations.SerializedName

data class Pagination(
    @SerializedName("ssPage")
    val isPage: Boolean = false,
    @SerializedName("Total")
    val total: Int = 0,
    @SerializedName("Page")
    val page: Int = 0,
    @SerializedName("Pages")
    val pages: Int = 0,
    @SerializedName("PerPage")
    val perPage: Int = 0,
    @SerializedName("HasNext")
    val hasNext: Boolean = false,
    @SerializedName("HasPrev")
    val hasPrev: Boolean = false
)
