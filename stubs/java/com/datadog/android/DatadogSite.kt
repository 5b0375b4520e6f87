// Stand-in for the Datadog Android SDK's DatadogSite (dd-sdk-android is not served): the Datadog site that data would go to.
package com.datadog.android

enum class DatadogSite {
    US1,
    US3
}
