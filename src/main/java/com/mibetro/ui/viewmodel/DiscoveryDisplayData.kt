/*
 * Pairs an optional discovery response with a flag that marks a failed request.
 */
package com.mibetro.ui.viewmodel

import com.mibetro.model.DiscoveryResponse

data class DiscoveryDisplayData(
    val data: DiscoveryResponse? = null,
    val isError: Boolean = false
)
