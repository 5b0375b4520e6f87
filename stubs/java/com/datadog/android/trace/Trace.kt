// Stand-in for the Datadog Android SDK's Trace feature (dd-sdk-android is not served): writes the trace configuration to the Android log.
package com.datadog.android.trace

import android.util.Log
import com.datadog.android.Datadog

object Trace {
    fun enable(traceConfiguration: TraceConfiguration) {
        Log.i(Datadog.TAG, "Tracing enabled: $traceConfiguration")
    }
}
