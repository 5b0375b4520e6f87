// Stand-in for the Datadog Android SDK core (dd-sdk-android is not served): writes what it is given to the Android log; nothing is uploaded.
package com.datadog.android

import android.content.Context
import android.util.Log
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.privacy.TrackingConsent

object Datadog {
    internal const val TAG = "Datadog"

    fun initialize(context: Context, configuration: Configuration, trackingConsent: TrackingConsent) {
        Log.i(TAG, "Initialized for ${context.packageName}: $configuration, tracking consent $trackingConsent")
    }

    fun setTrackingConsent(consent: TrackingConsent) {
        Log.i(TAG, "Tracking consent $consent")
    }

    /**
     * Without arguments the user is cleared.
     */
    fun setUserInfo(id: String? = null, name: String? = null) {
        Log.i(TAG, "User id $id, name $name")
    }
}
