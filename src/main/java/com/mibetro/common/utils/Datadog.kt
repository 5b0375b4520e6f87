/*
 * Starts the Datadog SDK with PENDING consent, then enables RUM and tracing on it, and finally
 * sets the real consent from isDev. Data gathered before that last step waits for a consent
 * decision.
 */
package com.mibetro.common.utils

import android.content.Context
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.Rum
import com.datadog.android.rum.RumConfiguration
import com.datadog.android.trace.AndroidTracer
import com.datadog.android.trace.Trace
import com.datadog.android.trace.TraceConfiguration
import io.opentracing.util.GlobalTracer

private const val DATADOG_FLUSH_THRESHOLD = 10

/**
 * The SDK must be initialized before RUM and Trace are enabled, since both features attach to it.
 */
fun initDatadog(context: Context, isDev: Boolean) {
    initDatadogSdk(context, isDev)
    initDatadogRum()
    initDatadogTrace()
    // Dev builds end with NOT_GRANTED, so their gathered data is not uploaded.
    Datadog.setTrackingConsent(if (!isDev) TrackingConsent.GRANTED else TrackingConsent.NOT_GRANTED)
}

private fun initDatadogRum() {
    Rum.enable(
            RumConfiguration.Builder("<DATADOG_APPLICATION_ID>")
                    .trackUserInteractions()
                    .trackNonFatalAnrs(true)
                    .trackFrustrations(true)
                    .trackBackgroundEvents(true)
                    .trackLongTasks(1000)
                    .setSessionSampleRate(100f)
                    .setTelemetrySampleRate(100f)
                    .build())
}

private fun initDatadogSdk(context: Context, isDev: Boolean) {
    Datadog.initialize(context,
            Configuration
                    .Builder("<DATADOG_CLIENT_TOKEN>",
                            if (isDev) "qa" else "release")
                    .useSite(DatadogSite.US3)
                    .build()
            , TrackingConsent.PENDING)
}

private fun initDatadogTrace() {
    Trace.enable(TraceConfiguration.Builder().build())

    val tracer = AndroidTracer.Builder()
            .setPartialFlushThreshold(DATADOG_FLUSH_THRESHOLD)
            .build()

    // If a global tracer is already registered, this one is not installed.
    GlobalTracer.registerIfAbsent(tracer)
}
