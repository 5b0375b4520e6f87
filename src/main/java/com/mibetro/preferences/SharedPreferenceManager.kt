/*
 * Wraps one private SharedPreferences file for string reads and writes, and the preference
 * managers in this package go through it for all their storage.
 */
package com.mibetro.preferences

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceManager private constructor(val context: Context) {

    private val pref: SharedPreferences =
        context.getSharedPreferences("com.mibetro.preferences", Context.MODE_PRIVATE)

    companion object {
        fun getInstance(context: Context): SharedPreferenceManager =
            lazy { SharedPreferenceManager(context) }.value

    }

    fun getString(key: String, defaultValue: String): String? = pref.getString(key, defaultValue)

    fun saveString(key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after this sees the new value.
        pref.edit().putString(key, value).apply()
    }
}
