/*
 * Keeps one shared Retrofit instance, built from the server URL stored in settings, from which the
 * network interfaces are created. create must be called with a Context first. It reads the URL and
 * the debuggable flag, then builds or replaces the instance. After that, getApi hands out service
 * implementations.
 */
package com.mibetro.network

import android.content.Context
import android.content.pm.ApplicationInfo

import com.mibetro.preferences.SettingPrefManager

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor(val baseUrl: String) {

    val retrofit: Retrofit

    init {
        val okHttpClient = buildOkhttpClient()
        retrofit = buildRetrofit(okHttpClient)
    }

    private fun buildOkhttpClient(): OkHttpClient {
        val httpLoggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
        // Reads the companion's debuggable flag, which is why create sets that flag before it
        // constructs a client.
        httpLoggingInterceptor.level =
            if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        return OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            // Logging is off unless the app is debuggable
            .addInterceptor(httpLoggingInterceptor)
            .build()
    }

    private fun buildRetrofit(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    companion object {

        /**
         * Seconds, applied to both the connect and the read timeout.
         */
        private const val TIME_OUT = 15L

        private var client: RetrofitClient? = null

        private var debuggable = false

        fun create(context: Context): Boolean {
            val baseUrl = SettingPrefManager.getInstance(context).getServerUrl()
            // An unchanged URL keeps the old client, so that client's logging level stays as it
            // was built.
            debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // An empty URL returns false and leaves any earlier client in place.
            if (baseUrl.isEmpty()) {
                return false
            }
            if (client == null) {
                client = RetrofitClient(baseUrl)
            } else {
                // Only a different URL triggers a rebuild; Retrofit's builder throws if the new
                // URL is not a valid HTTP URL.
                if (baseUrl != client?.baseUrl) {
                    client = null
                    client = RetrofitClient(baseUrl)
                }
            }
            return true
        }

        fun <T> getApi(clazz: Class<T>): T {
            // This throws until create has returned true at least once.
            val retrofitClient = client ?: throw IllegalStateException("RetrofitClient is not initialized")
            return retrofitClient.retrofit.create(clazz)
        }
    }
}
