/*
 * Callback receiving the fetched URL, or an empty string on failure.
 */
package com.mibetro.firebase

interface FirebasePropertiesListener {

    fun onRefresh(url: String)

}
