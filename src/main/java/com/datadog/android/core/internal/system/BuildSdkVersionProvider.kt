package com.datadog.android.core.internal.system

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast

/**
 * Provides the Android SDK version from build class.
 */
internal interface BuildSdkVersionProvider {
    /**
     * Android SDK version integer code.
     */
    val version: Int

    companion object {
        /**
         * Build.VERSION.SDK_INT is read once, when this object is created, and never re-read
         * afterwards.
         */
        val DEFAULT: BuildSdkVersionProvider = object : BuildSdkVersionProvider {
            @ChecksSdkIntAtLeast
            override val version: Int = Build.VERSION.SDK_INT
        }
    }
}
