// Stand-in for the Datadog Android SDK's RumMonitor (dd-sdk-android is not served): writes the global attributes it is given to the Android log.
package com.datadog.android.rum

import android.util.Log
import com.datadog.android.Datadog

class RumMonitor internal constructor() {
    fun addAttribute(key: String, value: Any?) {
        Log.i(Datadog.TAG, "RUM attribute $key = $value")
    }

    fun removeAttribute(key: String) {
        Log.i(Datadog.TAG, "RUM attribute $key removed")
    }
}
