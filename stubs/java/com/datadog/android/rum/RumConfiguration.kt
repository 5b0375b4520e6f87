// Stand-in for the Datadog Android SDK's RumConfiguration (dd-sdk-android is not served): holds the RUM settings the app builds, for the log.
package com.datadog.android.rum

import com.datadog.android.rum.tracking.MixedViewTrackingStrategy

data class RumConfiguration internal constructor(
    val applicationId: String,
    val trackUserInteractions: Boolean,
    val trackNonFatalAnrs: Boolean,
    val trackFrustrations: Boolean,
    val trackBackgroundEvents: Boolean,
    val longTaskThresholdMs: Long,
    val sessionSampleRate: Float,
    val telemetrySampleRate: Float,
    val viewTrackingStrategy: MixedViewTrackingStrategy?
) {
    class Builder(private val applicationId: String) {
        private var trackUserInteractions = false
        private var trackNonFatalAnrs = false
        private var trackFrustrations = true
        private var trackBackgroundEvents = false
        private var longTaskThresholdMs = 100L
        private var sessionSampleRate = 100f
        private var telemetrySampleRate = 20f
        /**
         * Stays null unless a strategy is set, where the Datadog SDK uses an activity-tracking
         * strategy by default.
         */
        private var viewTrackingStrategy: MixedViewTrackingStrategy? = null

        fun trackUserInteractions(): Builder = apply { trackUserInteractions = true }

        fun trackNonFatalAnrs(enabled: Boolean): Builder = apply { trackNonFatalAnrs = enabled }

        fun trackFrustrations(enabled: Boolean): Builder = apply { trackFrustrations = enabled }

        fun trackBackgroundEvents(enabled: Boolean): Builder = apply { trackBackgroundEvents = enabled }

        fun trackLongTasks(longTaskThresholdMs: Long): Builder =
            apply { this.longTaskThresholdMs = longTaskThresholdMs }

        fun setSessionSampleRate(sampleRate: Float): Builder = apply { sessionSampleRate = sampleRate }

        fun setTelemetrySampleRate(sampleRate: Float): Builder = apply { telemetrySampleRate = sampleRate }

        fun useViewTrackingStrategy(strategy: MixedViewTrackingStrategy): Builder =
            apply { viewTrackingStrategy = strategy }

        fun build(): RumConfiguration = RumConfiguration(
            applicationId,
            trackUserInteractions,
            trackNonFatalAnrs,
            trackFrustrations,
            trackBackgroundEvents,
            longTaskThresholdMs,
            sessionSampleRate,
            telemetrySampleRate,
            viewTrackingStrategy
        )
    }
}
