/*
 * Saves and reads one token string under a fixed key, passing every read and write through
 * SharedPreferenceManager, so the value lives in the same private preferences file as the other
 * settings.
 */
package com.mibetro.preferences

import android.content.Context

class FirebasePrefManager private constructor(val context: Context) {

    companion object {
        fun getInstance(context: Context): FirebasePrefManager =
            lazy { FirebasePrefManager(context) }.value

        private const val FIREBASE_PA_TOKEN = "firebase_pa_token"
    }

    fun saveFirebasePAToken(paToken: String) {
        SharedPreferenceManager.getInstance(context)
            .saveString(FIREBASE_PA_TOKEN, paToken)
    }

    /**
     * Returns an empty string when no token was saved, and the trailing elvis also turns a null
     * from getString into an empty string.
     */
    fun getFirebasePAToken(): String =
        SharedPreferenceManager.getInstance(context)
            .getString(FIREBASE_PA_TOKEN, "") ?: ""

}
