// Stand-in for Firebase Remote Config (firebase-config is not served): values come from this machine's system properties "remoteConfig.<key>", else from the app's defaults.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * fetch() reads every system property named {@link #SYSTEM_PROPERTY_PREFIX}key (for example
 * -DremoteConfig.ifsm_prod_url=https://127.0.0.1:8443), activate() makes the fetched values the
 * active ones, and getString returns the active value, else the default, else "". Every fetch reads
 * the properties again, so the minimum fetch interval holds nothing back.
 */
public class FirebaseRemoteConfig {
    public static final String SYSTEM_PROPERTY_PREFIX = "remoteConfig.";
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetchedValues = new HashMap<>();
    private Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.i(TAG, "Minimum fetch interval " + settings.getMinimumFetchIntervalInSeconds() + " s");
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        Map<String, String> values = new HashMap<>();
        Properties properties = System.getProperties();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(SYSTEM_PROPERTY_PREFIX)) {
                values.put(name.substring(SYSTEM_PROPERTY_PREFIX.length()), properties.getProperty(name));
            }
        }
        fetchedValues = values;
        Log.i(TAG, "Fetched " + values);
        return Tasks.forResult(null);
    }

    /**
     * Completes with true when the fetched values differ from the active ones and replace them.
     */
    public synchronized Task<Boolean> activate() {
        boolean changed = !fetchedValues.equals(activeValues);
        activeValues = fetchedValues;
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = activeValues.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }
}
