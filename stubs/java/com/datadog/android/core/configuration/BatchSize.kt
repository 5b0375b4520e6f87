// Stand-in for the Datadog Android SDK's BatchSize (dd-sdk-android is not served): the batch size asked for.
package com.datadog.android.core.configuration

enum class BatchSize {
    MEDIUM
}
