/*
 * Keeps the server choice, the server URL and the farm server URL in shared preferences through
 * SharedPreferenceManager. The stored server type decides which URL the getters return: QA always
 * gives the fixed QA address, and any other stored value is treated as production. The farm URL
 * getter depends on the server type, so setServerType should run before getFarmServerUrl is read.
 * clear() empties both URLs but leaves the server type as it is.
 */
package com.mibetro.preferences

import android.content.Context
import com.mibetro.ui.settings.ServerType

class SettingPrefManager private constructor(val context: Context) {


    companion object {

        fun getInstance(context: Context): SettingPrefManager =
            lazy { SettingPrefManager(context) }.value

        const val SERVER_TYPE_KEY = "serverType"
        private const val FARM_SERVER_URL_KEY = "farmServerUrl"
        private const val SERVER_URL_KEY = "serverUrl"
        const val SERVER_QA_VALUE = "https://qa-server.example/"
    }

    /**
     * Writes empty strings rather than removing the keys; getFarmServerUrl treats an empty farm
     * URL as missing and falls back.
     */
    fun clear() {
        SharedPreferenceManager.getInstance(context)
            .saveString(SERVER_URL_KEY, "")
        SharedPreferenceManager.getInstance(context)
            .saveString(FARM_SERVER_URL_KEY, "")
    }

    fun setServerType(serverType: ServerType) {
        SharedPreferenceManager.getInstance(context)
            .saveString(SERVER_TYPE_KEY, serverType.displayableName)
    }

    /**
     * A missing key reads as the production name, and any unknown stored name also maps to
     * PRODUCTION.
     */
    fun getServerType(): ServerType =
        when (SharedPreferenceManager.getInstance(context)
            .getString(SERVER_TYPE_KEY, ServerType.PRODUCTION.displayableName)) {
            ServerType.QA.displayableName -> ServerType.QA
            ServerType.PRODUCTION.displayableName -> ServerType.PRODUCTION
            else -> ServerType.PRODUCTION
        }

    fun setServerUrl(serverUrl: String) {
        SharedPreferenceManager.getInstance(context)
            .saveString(SERVER_URL_KEY, serverUrl)
    }

    /**
     * In QA mode the saved server URL is ignored; any other stored type returns the saved URL, or
     * an empty string when none was saved.
     */
    fun getServerUrl(): String =
        when (SharedPreferenceManager.getInstance(context)
            .getString(SERVER_TYPE_KEY, ServerType.PRODUCTION.displayableName)) {
            ServerType.QA.displayableName -> {
                SERVER_QA_VALUE
            }
            ServerType.PRODUCTION.displayableName -> {
                SharedPreferenceManager.getInstance(context).getString(SERVER_URL_KEY, "") ?: ""
            }
            else -> SharedPreferenceManager.getInstance(context).getString(SERVER_URL_KEY, "") ?: ""
        }

    fun setFarmServerUrl(farmServerUrl: String) {
        if (!farmServerUrl.contains("https", true) && !farmServerUrl.startsWith("http://", true)) {
            SharedPreferenceManager.getInstance(context)
                .saveString(FARM_SERVER_URL_KEY, "https://$farmServerUrl")
        } else
            SharedPreferenceManager.getInstance(context)
                .saveString(FARM_SERVER_URL_KEY, farmServerUrl)


    }

    // Falls back to the server URL of the selected server type when no farm URL is stored
    fun getFarmServerUrl(): String =
        SharedPreferenceManager.getInstance(context)
            .getString(FARM_SERVER_URL_KEY, "")?.takeIf { it.isNotEmpty() }
            ?: when (getServerType()) {
                // The !! throws a NullPointerException if this PrefManager lookup gives null.
                ServerType.QA -> PrefManager(context).getServerUrl(ServerType.QA)
                ServerType.PRODUCTION -> PrefManager(context).getServerUrl(ServerType.PRODUCTION)
            }!!

}
