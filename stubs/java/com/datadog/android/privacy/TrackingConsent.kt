// Stand-in for the Datadog Android SDK's TrackingConsent (dd-sdk-android is not served): the user's consent to tracking.
package com.datadog.android.privacy

enum class TrackingConsent {
    GRANTED,
    NOT_GRANTED,
    PENDING
}
