// Stand-in for the Datadog Android SDK's MixedViewTrackingStrategy (dd-sdk-android is not served): the view tracking the app asks RUM for.
package com.datadog.android.rum.tracking

data class MixedViewTrackingStrategy(val trackExtras: Boolean)
