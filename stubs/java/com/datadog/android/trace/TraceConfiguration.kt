// Stand-in for the Datadog Android SDK's TraceConfiguration (dd-sdk-android is not served): the app sets no trace option.
package com.datadog.android.trace

class TraceConfiguration internal constructor() {
    override fun toString(): String = "TraceConfiguration()"

    class Builder {
        fun build(): TraceConfiguration = TraceConfiguration()
    }
}
