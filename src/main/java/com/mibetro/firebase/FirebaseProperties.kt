/*
 * Loads one URL from Firebase Remote Config and hands it to a listener. The constructor sets a
 * 12-hour fetch interval and an empty default, and refreshAsync fetches, activates and reads the
 * key, passing an empty string when the fetch fails.
 */
package com.mibetro.firebase

import android.content.Context

import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.concurrent.TimeUnit

class FirebaseProperties(val context: Context) {

    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        // Until a fetched value is active, getString returns this empty default.
        val defaults = mapOf<String, Any>(IFSM_PROD_URL to "")

        // 12 hours is 43200 seconds, and fetches within that span reuse cached values.
        val cacheExpirationInSeconds = TimeUnit.HOURS.toSeconds(12)
        val configSettings: FirebaseRemoteConfigSettings =
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpirationInSeconds).build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        firebaseRemoteConfig.setDefaultsAsync(defaults)
    }

    fun refreshAsync(listener: FirebasePropertiesListener) {
        firebaseRemoteConfig.fetch().addOnCompleteListener { task ->
            val result = if (task.isSuccessful) {
                // Activation is not awaited; the value is read from what is active right now
                firebaseRemoteConfig.activate()
                firebaseRemoteConfig.getString(IFSM_PROD_URL)
            } else ""
            // Runs on each completed fetch, so the listener gets a value either way.
            listener.onRefresh(result)
        }.addOnFailureListener(TaskExecutors.MAIN_THREAD) { listener.onRefresh("") }
    }

    companion object {

        private const val IFSM_PROD_URL = "ifsm_prod_url"
    }
}
