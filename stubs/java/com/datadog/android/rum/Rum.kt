// Stand-in for the Datadog Android SDK's Rum feature (dd-sdk-android is not served): writes the RUM configuration to the Android log.
package com.datadog.android.rum

import android.util.Log
import com.datadog.android.Datadog

object Rum {
    fun enable(rumConfiguration: RumConfiguration) {
        Log.i(Datadog.TAG, "RUM enabled: $rumConfiguration")
    }
}
