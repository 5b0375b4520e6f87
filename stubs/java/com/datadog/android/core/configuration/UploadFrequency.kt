// Stand-in for the Datadog Android SDK's UploadFrequency (dd-sdk-android is not served): the upload frequency asked for.
package com.datadog.android.core.configuration

enum class UploadFrequency {
    AVERAGE
}
