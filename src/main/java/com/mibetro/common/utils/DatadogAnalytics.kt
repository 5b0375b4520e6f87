/*
 * Sets up Datadog logging for the app and manages the user details attached to its events.
 * initialize sets tracking consent from the build type, starts the SDK core, enables RUM and
 * tracing, registers a global tracer and adds app id and name as global RUM attributes.
 * setUserSession attaches user info and six company attributes, and clearUserSession removes those
 * same six keys. Every attribute change goes through GlobalRumMonitor.get(), so the session
 * methods rely on initialize having enabled RUM first.
 */
package com.mibetro.common.utils

import android.content.Context
import com.mibetro.MibetroApplication
import com.mibetro.devbrand.BuildConfig
import com.mibetro.devbrand.R
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.BatchSize
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.UploadFrequency
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.Rum
import com.datadog.android.rum.RumConfiguration
import com.datadog.android.rum.tracking.MixedViewTrackingStrategy
import com.datadog.android.trace.AndroidTracer
import com.datadog.android.trace.Trace
import com.datadog.android.trace.TraceConfiguration
import io.opentracing.util.GlobalTracer
import java.util.Locale

/**
 * Used through the single lazy companion instance, so context and build type stay fixed for the
 * process.
 */
class DatadogAnalytics private constructor(
    private val context: Context,
    private val buildType: BuildType
) {
    /**
     * setUserInfo is called with no arguments, so every user field takes its default; APP_ID and
     * APP_NAME survive because they are not in the removal list.
     */
    fun clearUserSession() {
        Datadog.setUserInfo()
        removeGlobalAttributes(
            listOf(
                MIBETRO_REGION,
                COMPANY_NAME,
                COMPANY_ID,
                DB_TYPE,
                FARM_NAME,
                HOSTING_LOCATION
            )
        )
    }

    fun initialize() {
        // Tracking consent is only granted for production builds
        val trackingConsent = if (buildType == BuildType.PROD) {
            TrackingConsent.GRANTED
        } else {
            TrackingConsent.NOT_GRANTED
        }
        // The SDK core must be initialized before Rum.enable and Trace.enable, since those
        // features attach to the initialized core.
        val configuration = createConfiguration(context)
        Datadog.initialize(context, configuration, trackingConsent)
        Rum.enable(createRumConfiguration(context))
        initDatadogTrace()
        // Set only after Rum.enable, because setGlobalAttributes writes to the global RUM monitor.
        val attributes = mapOf(
            APP_ID to context.getString(R.string.app_id),
            APP_NAME to context.getString(R.string.app_name)
        )
        setGlobalAttributes(attributes)
    }

    fun setUserSession(userData: AnalyticsUserData) {
        Datadog.setUserInfo(
            id = "1.${userData.companyId}.1.${userData.userId}",
            name = userData.userName
        )
        setGlobalAttributes(
            attributes = mapOf(
                COMPANY_ID to "1.${userData.companyId}",
                COMPANY_NAME to userData.companyName,
                MIBETRO_REGION to userData.region,
                DB_TYPE to userData.dbType,
                FARM_NAME to userData.farmName,
                HOSTING_LOCATION to userData.hostName,
            )
        )
    }

    private fun createConfiguration(context: Context): Configuration {
        return Configuration.Builder(
            clientToken = context.getString(R.string.datadog_client_token),
            env = buildType.name.lowercase(Locale.ROOT),
            variant = "worktrack",
        )
            .useSite(DatadogSite.US3)
            .setUploadFrequency(UploadFrequency.AVERAGE)
            .setBatchSize(BatchSize.MEDIUM)
            .useSite(DatadogSite.US3)
            .build()
    }

    private fun createRumConfiguration(context: Context): RumConfiguration {
        return RumConfiguration.Builder(context.getString(R.string.datadog_application_id))
            .trackUserInteractions()
            .trackNonFatalAnrs(true)
            .trackFrustrations(true)
            .trackBackgroundEvents(true)
            .trackLongTasks(1_000L) // 1 second
            .setSessionSampleRate(SESSION_SAMPLE_RATE)
            .setTelemetrySampleRate(TELEMETRY_SAMPLE_RATE)
            .useViewTrackingStrategy(MixedViewTrackingStrategy(true))
            .build()
    }

    private fun initDatadogTrace() {
        // Tracing is enabled before the tracer is built, so the tracer has an active feature to
        // send spans to.
        Trace.enable(TraceConfiguration.Builder().build())
        val tracer = AndroidTracer.Builder()
            .setPartialFlushThreshold(DATADOG_FLUSH_THRESHOLD)
            .build()
        // Only the first registered tracer is kept, so a repeated initialize leaves the existing
        // global tracer in place.
        GlobalTracer.registerIfAbsent(tracer)
    }

    private fun removeGlobalAttributes(keys: List<String>) {
        // Keys are removed one at a time; an empty list does nothing.
        keys.forEach { key -> GlobalRumMonitor.get().removeAttribute(key) }
    }

    private fun setGlobalAttributes(attributes: Map<String, String>) {
        // Each entry is added separately, and a key that already exists gets the new value.
        attributes.forEach { (key, value) ->
            GlobalRumMonitor.get().addAttribute(key, value)
        }
    }

    companion object {
        private const val APP_ID = "appid"
        private const val APP_NAME = "appname"
        private const val COMPANY_ID = "company_id"
        private const val COMPANY_NAME = "company_name"
        private const val MIBETRO_REGION = "crg_region"
        private const val DB_TYPE = "db_type"
        private const val FARM_NAME = "farm_name"
        private const val HOSTING_LOCATION = "hosting_location"
        private const val DATADOG_FLUSH_THRESHOLD = 10
        private const val SESSION_SAMPLE_RATE = 100.0f
        private const val TELEMETRY_SAMPLE_RATE = 100.0f

        /**
         * Built on first access from the application context. The build type comes from the
         * build's BuildConfig.BUILD_TYPE, so initialize grants consent to release builds alone.
         */
        val instance by lazy {
            DatadogAnalytics(
                context = MibetroApplication.getApplication().androidContext,
                buildType = BuildType.fromBuildTypeName(BuildConfig.BUILD_TYPE)
            )
        }
    }
}
