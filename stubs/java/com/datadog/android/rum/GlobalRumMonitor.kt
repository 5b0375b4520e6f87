// Stand-in for the Datadog Android SDK's GlobalRumMonitor (dd-sdk-android is not served): gives the one RUM monitor.
package com.datadog.android.rum

object GlobalRumMonitor {
    private val monitor = RumMonitor()

    fun get(): RumMonitor = monitor
}
