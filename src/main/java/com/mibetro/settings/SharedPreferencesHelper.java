/*
 * Gives static access to the app's named preference files and stores BigDecimal values as plain
 * strings. Most accessors reject a null context with IllegalArgumentException; the rating,
 * settings and user-settings accessors pass it straight through. clearAllPrefs wipes the
 * user-specific files through clearUserSpecificPrefs, then errors, autologin, default settings and
 * rating. The private constructor keeps the class static-only.
 */
package com.mibetro.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;

import java.math.BigDecimal;

public class SharedPreferencesHelper {
    private static final String TAG = Tools.getDebugLogTag(SharedPreferencesHelper.class);

    /**
     * These file names locate data already on disk; renaming one leaves the old file unread.
     */
    private static final String PUSH_GCM_PREFERENCES_NAME = "PUSH_GCM_PREFERENCES";
    private static final String RATING_PREFERENCES_NAME = "rating";




    private static final String USER_PREFS_STORAGE_NAME = "UserPrefs";
    private static final String APP_STORAGE_NAME = "ApplicationState";
    private static final String ERRORS_STORAGE_NAME = "ApplicationErrors";

    private static final String AUTOLOGIN_STORAGE_NAME = "autologin";

    private SharedPreferencesHelper() {
    }

    public static void clearAllPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        Log.i(TAG, "Clearing all preferences states");
        clearUserSpecificPrefs(context);
        // Each commit writes synchronously, so every file is empty on disk before the next is
        // cleared.
        getAppErrorsPrefs(context).edit().clear().commit();
        getAutoLoginPrefs(context).edit().clear().commit();
        getSettingsPrefs(context).edit().clear().commit();
        // With the stored version gone, the next RatingManager created sees a version change and
        // restarts its completed count.
        getRatingPrefs(context).edit().clear().commit();
    }

    /**
     * Clears logged-in app state, push settings and user settings, leaving errors, autologin,
     * default settings and rating untouched.
     */
    public static void clearUserSpecificPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        Log.i(TAG, "Clearing user-specific preferences states");
        getLoggedInAppPrefs(context).edit().clear().commit();
        getGcmPushPrefs(context).edit().clear().commit();
        getUserSettingsPrefs(context).edit().clear().commit();
    }

    public static SharedPreferences getAppErrorsPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        return context.getSharedPreferences(ERRORS_STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAutoLoginPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // The application context must be a MibetroContext, or the cast throws ClassCastException.
        MibetroContext mibetroContext = (MibetroContext) context.getApplicationContext();
        return context.getSharedPreferences(AUTOLOGIN_STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Retrieves BigDecimal preference saved by {@link #putDecimal}
     *
     * @param preferences Shared preferences to read from
     * @param key         Preference key
     * @return BigDecimal saved or null if there is no saved value
     */
    public static BigDecimal getDecimal(final SharedPreferences preferences, final String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        final String stringValue = preferences.getString(key, null);
        // The string is parsed as written, so scale survives: "1.50" returns 1.50, not 1.5. A
        // non-numeric string throws NumberFormatException.
        return stringValue != null ? new BigDecimal(stringValue) : null;
    }

    public static SharedPreferences getGcmPushPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return context.getSharedPreferences(PUSH_GCM_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getLoggedInAppPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return context.getSharedPreferences(APP_STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getRatingPrefs(final Context context) {
        return context.getSharedPreferences(RATING_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSettingsPrefs(final Context context) {
        // Returns the package's default preferences file, the one preference screens write to.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getUserSettingsPrefs(final Context context) {
        return context.getSharedPreferences(USER_PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores BigDecimal preference.
     *
     * @param editor Editor that will persist prefs
     * @param key    Preference key
     * @param value  Value to store
     * @see #getDecimal
     */
    public static void putDecimal(final SharedPreferences.Editor editor, final String key, final BigDecimal value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // toPlainString avoids exponent form, so 1E+3 is stored as "1000". A null value removes
        // the key, so getDecimal then returns null.
        editor.putString(key, value != null ? value.toPlainString() : null);
    }



}
