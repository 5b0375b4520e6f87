/*
 * Stores and reads app settings in the shared preferences returned by SharedPreferencesHelper: the
 * server type, its URL, and per-permission flags for permissions that were permanently denied.
 * Reading the server type first runs a one-time migration that turns the older predefined-id keys
 * into the current type key and then deletes them. The URL is derived from the stored type: QA
 * gets its own URL and every other type gets production. Each write is committed synchronously
 * with commit().
 */
package com.mibetro.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.mibetro.common.Log;
import com.mibetro.settings.SharedPreferencesHelper;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.ui.settings.ServerType;

public class PrefManager {
  private static final String TAG = "PrefManager";

  public static final String SERVER_PREDEFINED_URL_KEY = "serverPredefinedURLs";
  public static final String SERVER_USE_CUSTOM_URL_KEY = "serverIsCustomURL";
  private static final String SERVER_CUSTOM_URL_KEY   = "serverCustomURL";
  private static final String SERVER_TYPE_KEY         = "serverType";

  public static final String PRODUCTION_SERVER_URL = "https://production.example";
  private static final String QA_SERVER_URL = "https://qa.example";

  private static final int PRODUCTION_SERVER_ID = 1;
  private static final int DEVELOPMENT_SERVER_ID = 2;
  private static final int QA_SERVER_ID = 3;

  private static final String PERMISSION_FOREVER_DENIED_KEY = "permissionForeverDenied";

  private final SharedPreferences _preferences;

  public PrefManager(Context context) {
    _preferences = SharedPreferencesHelper.getSettingsPrefs(context);
  }

  /**
   * Builds one key per permission; for example, a permission whose preferences key is "camera" is
   * stored under "permissionForeverDenied_camera".
   */
  private String getPermissionForeverDeniedKey(Permission permission) {
    return PERMISSION_FOREVER_DENIED_KEY + "_" + permission.getPreferencesKey();
  }

  /**
   * Runs on every getServerType call but only acts while either older key is present, and removing
   * both at the end makes later calls do nothing. If only the custom-URL flag exists, the id falls
   * back to production's id 1. The stored id must parse as an integer or Integer.parseInt throws;
   * id 2 (development) and any other unlisted id are logged and migrated as production.
   */
  private void migrateServerType() {
    if (_preferences.contains(SERVER_USE_CUSTOM_URL_KEY) || _preferences.contains(SERVER_PREDEFINED_URL_KEY)) {
      final ServerType serverType;
      {
        String id = _preferences.getString(SERVER_PREDEFINED_URL_KEY, String.valueOf(PRODUCTION_SERVER_ID));
        switch (Integer.parseInt(id)) {
          case PRODUCTION_SERVER_ID:
            serverType = ServerType.PRODUCTION;
            break;
          case QA_SERVER_ID:
            serverType = ServerType.QA;
            break;
          default:
            Log.e(TAG, "Unknown server type id " + id);
            serverType = ServerType.PRODUCTION;
            break;
        }
      }
      setServerData(serverType);
      _preferences.edit().remove(SERVER_USE_CUSTOM_URL_KEY).remove(SERVER_PREDEFINED_URL_KEY).commit();
    }
  }

  public ServerType getServerType() {
    migrateServerType();
    // setServerData stores serverType.toString() and valueOf reads it back by constant name, so
    // the two must match; with nothing stored, production is the default.
    String serverType = _preferences.getString(SERVER_TYPE_KEY, ServerType.PRODUCTION.toString());
    return ServerType.valueOf(serverType);
  }

  public String getServerUrl() {
    switch (getServerType()) {
      case QA:
        return QA_SERVER_URL;
      // The default label sits with PRODUCTION, so every type except QA yields the production URL.
      default:
      case PRODUCTION:
        return PRODUCTION_SERVER_URL;
    }
  }

  public boolean isPermissionForeverDenied(Permission permission) {
    // A permission that was never recorded reads as not denied because of the false default.
    return _preferences.getBoolean(getPermissionForeverDeniedKey(permission), false);
  }

  public void setPermissionForeverDenied(Permission permission, boolean value) {
    _preferences.edit().putBoolean(getPermissionForeverDeniedKey(permission), value).commit();
  }

  /**
   * Writing an empty string clears any custom URL stored earlier.
   */
  public void setServerData(ServerType serverType) {
    setServerData(serverType, "");
  }

  public void setServerData(ServerType serverType, String customUrl) {
    _preferences.edit()
            .putString(SERVER_TYPE_KEY, serverType.toString())
            .putString(SERVER_CUSTOM_URL_KEY, customUrl)
            .commit();
  }

  /**
   * Uses the same mapping as getServerUrl(), but for a given type, without reading or migrating
   * stored settings.
   */
  public String getServerUrl(@NonNull ServerType serverType) {
    switch (serverType) {
      case QA:
        return QA_SERVER_URL;
      default:
      case PRODUCTION:
        return PRODUCTION_SERVER_URL;
    }
  }
}
