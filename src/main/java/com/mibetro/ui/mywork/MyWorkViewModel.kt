/*
 * Gathers user details from the application's current session and its last restored credentials
 * into an AnalyticsUserData record, and hands that record to DatadogAnalytics as the user session.
 */
package com.mibetro.ui.mywork

import androidx.lifecycle.ViewModel
import com.mibetro.MibetroApplication
import com.mibetro.common.utils.AnalyticsUserData
import com.mibetro.common.utils.DatadogAnalytics

class MyWorkViewModel : ViewModel() {

    fun recordUser() {
        val userSession = MibetroApplication.getApplication().session
        val userName = userSession?.userDisplayName ?: ""
        // With no session, every session field becomes an empty string and the database type
        // becomes "Customer".
        val userId: String = userSession?.userId?.toString() ?: ""
        // companyId is filled from the database id, not from the user id.
        val mainUserId: String = userSession?.databaseId?.toString() ?: ""
        val farmName = userSession?.farmName ?: ""
        // A null company in the restored credentials is sent as an empty string.
        val company =
            MibetroApplication.getApplication().tryRestoreLastCredentials().company ?: ""
        val userType = userSession?.databaseType ?: "Customer"
        DatadogAnalytics.instance.setUserSession(
            AnalyticsUserData(
                userId = userId,
                userName = userName,
                region = "am",
                dbType = userType,
                hostName = "cloud",
                farmName = farmName,
                companyName = company,
                companyId = mainUserId
            )
        )
    }
}
