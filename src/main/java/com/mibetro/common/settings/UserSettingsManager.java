/*
 * Stores user settings as byte arrays in the Setting table, one row per key, through the context's
 * database helper. Strings are kept as UTF-8 bytes, while ints, longs and other Serializable
 * values go through SerializationUtils, so a key must be read with the same kind of getter that
 * wrote it. Last-action timestamps are stored as Long local times under keys with a
 * "LastActionTime." prefix, and isEnoughTimeSinceLastAction reads them back to throttle repeated
 * actions. Every method that takes a key rejects a null key with IllegalArgumentException.
 */
package com.mibetro.common.settings;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.serialization.MibetroBundleable;
import com.mibetro.common.serialization.SerializationUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class UserSettingsManager {
    private static final String TAG = "UserSettingsManager";
    private final BaseContext _context;
    private static final String UTF8 = "UTF-8";

    public UserSettingsManager(BaseContext context) {
        _context = context;
    }

    /**
     * The prefix keeps throttle timestamps apart from ordinary keys; for example, action
     * KEY_LAST_POLL is stored under LastActionTime.KEY_LAST_POLL.
     */
    private static String getLastActionTimeKey(String actionName) {
        return "LastActionTime." + actionName;
    }

    private byte[] getSettingValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        Setting setting = _context.getDBHelper().getDaoWrapper(Setting.class).queryForId(key);
        return setting == null ? null : setting.getValue();
    }


    private void setSetting(String key, byte[] value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        Log.d(TAG, ("set " + key));
        Setting setting = new Setting(key, value);
        // createOrUpdate replaces any row with the same key, so set overwrites. A null value is
        // stored as a row with null bytes rather than removing the row.
        _context.getDBHelper().getDaoWrapper(Setting.class).createOrUpdate(setting);
    }


    public int getInt(String key, int defaultValue) {
        // The key must have been written by set(String,int); a value stored as another type fails
        // with ClassCastException at this assignment.
        Integer res = getSerializable(key);
        return res == null ? defaultValue : res;
    }

    public long getLong(String key, long defaultValue) {
        Long res = getSerializable(key);
        return res == null ? defaultValue : res;
    }

    public <T extends Serializable> T getSerializable(String key) {
        return getSerializable(key, null);
    }

    public String getString(String key, String defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        byte[] settingValue = getSettingValue(key);
        if (settingValue == null) {
            return defaultValue;
        } else {
            try {
                return new String(settingValue, UTF8);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isEnoughTimeSinceLastAction(String actionName, long timeIntervalMillis) {
        if (Tools.isEmpty(actionName)) {
            throw new IllegalArgumentException("actionName should not be null or empty string: " + actionName);
        }
        // A missing timestamp reads as 0, so the first check passes. For example, a stored time of
        // 1000 and a current time of 61001 with an interval of 60000 gives 60001 > 60000, which is
        // true.
        long lastActionTime = getLong(getLastActionTimeKey(actionName), 0);
        return CurrentTimeProvider.currentLocalTime() - lastActionTime > timeIntervalMillis;
    }


    public void readBundleableState(String key, MibetroBundleable value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        byte[] settingValue = getSettingValue(key);
        SerializationUtils.readBundleableState(settingValue, value);
    }

    public void remove(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        _context.getDBHelper().getDaoWrapper(Setting.class).deleteById(key);
    }

    public void saveBundleableState(String key, MibetroBundleable value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        setSetting(key, SerializationUtils.getBundleableState(value));
    }

    public void set(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        Log.d(TAG, ("set " + key + " value = '" + value + "'"));
        try {
            // A null string becomes a row with null bytes, which getString reads back as its
            // default.
            setSetting(key, value == null ? null : value.getBytes(UTF8));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void updateLastActionTime(String actionName) {
        if (Tools.isEmpty(actionName)) {
            throw new IllegalArgumentException("actionName should not be null or empty string: " + actionName);
        }
        set(getLastActionTimeKey(actionName), CurrentTimeProvider.currentLocalTime());
    }

    public <T extends Serializable> T getSerializable(String key, T defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        byte[] settingValue = getSettingValue(key);
        // The cast to T is unchecked, so a stored type that differs from what the caller expects
        // fails at the caller, not here.
        Serializable res = SerializationUtils.readSerializableStateSafe(settingValue);
        //noinspection unchecked
        return (T) (res == null ? defaultValue : res);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public <T extends Serializable> void set(String key, T value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        // The value is stored in serialized form, not as UTF-8, so it must not be read back with
        // getString.
        byte[] bytes = SerializationUtils.getSerializableState(value);
        setSetting(key, bytes);
    }

    public void set(String key, int value) {
        set(key, Integer.valueOf(value));
    }

    public void set(String key, long value) {
        set(key, Long.valueOf(value));
    }
}
