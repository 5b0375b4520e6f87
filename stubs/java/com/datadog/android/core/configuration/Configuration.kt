// Stand-in for the Datadog Android SDK's core Configuration (dd-sdk-android is not served): holds the settings the app builds, for the log.
package com.datadog.android.core.configuration

import com.datadog.android.DatadogSite

data class Configuration internal constructor(
    val env: String,
    val variant: String,
    val site: DatadogSite,
    val uploadFrequency: UploadFrequency,
    val batchSize: BatchSize
) {
    /**
     * The client token is kept out of the configuration, so it never reaches the log.
     */
    class Builder(
        @Suppress("unused") private val clientToken: String,
        private val env: String,
        private val variant: String = ""
    ) {
        private var site = DatadogSite.US1
        private var uploadFrequency = UploadFrequency.AVERAGE
        private var batchSize = BatchSize.MEDIUM

        fun useSite(site: DatadogSite): Builder = apply { this.site = site }

        fun setUploadFrequency(uploadFrequency: UploadFrequency): Builder =
            apply { this.uploadFrequency = uploadFrequency }

        fun setBatchSize(batchSize: BatchSize): Builder = apply { this.batchSize = batchSize }

        fun build(): Configuration = Configuration(env, variant, site, uploadFrequency, batchSize)
    }
}
