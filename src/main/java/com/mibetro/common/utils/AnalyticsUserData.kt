/*
 * Groups the user, region, server, farm and company identifiers as non-null strings in one value
 * with generated equality and copy.
 */
package com.mibetro.common.utils

data class AnalyticsUserData(
    val userId: String,
    val userName: String,
    val region: String,
    val dbType: String,
    val hostName: String,
    val farmName: String,
    val companyName: String,
    val companyId: String,
)
