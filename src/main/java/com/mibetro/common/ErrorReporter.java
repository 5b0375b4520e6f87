/*
 * Keeps the latest uncaught exception, the latest async-task exception and a count of offline
 * exceptions in the app-errors shared preferences, where they persist across process restarts.
 * fillRequest copies whatever is stored into an "error" element of an XmlRequest, together with
 * device info. resetErrors or clearState erase the data; fillRequest itself does not clear it
 * after a successful write.
 */
package com.mibetro.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.settings.SharedPreferencesHelper;

public class ErrorReporter {
    private static String TAG = "ErrorReporter";

    private static final String LAST_UNCAUGHT_EXCEPTION = "LastUncaughtException";
    private static final String LAST_ASYNC_TASK_EXCEPTION = "LastAsyncTaskException";
    private static final String OFFLINE_EXCEPTIONS_COUNT = "OfflineExceptionsCount";
    private static final String OFFLINE_EXCEPTIONS_TIMESTAMP = "OfflineExceptionsTimestamp";

    private final SharedPreferences _pref;
    private final Context _androidContext;

    public ErrorReporter(Context androidContext) {
        _androidContext = androidContext;

        _pref = SharedPreferencesHelper.getAppErrorsPrefs(androidContext);
    }

    private void putException(String name, Throwable ex) {
        try {
            SharedPreferences.Editor editor = _pref.edit();

            // The stored text is the exception class name, its message in single quotes, the two
            // characters backslash and n, then the stack trace. Each call replaces the previous
            // value under the same key, so only the latest exception of each kind is kept.
            String message = ex.getClass().getName() + ": '" + ex.getMessage() + "'\\n" + Tools.getStackTrace(ex);
            editor.putString(name, message);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error when putting exception", e);
        }
    }

    public void clearState() {
        _pref.edit().clear().commit();
    }

    public void fillRequest(XmlRequest request) {
        String lastUncaughtException = _pref.getString(LAST_UNCAUGHT_EXCEPTION, null);
        String lastAsyncTaskException = _pref.getString(LAST_ASYNC_TASK_EXCEPTION, null);
        int offlineExceptionsCount = _pref.getInt(OFFLINE_EXCEPTIONS_COUNT, 0);
        long offlineExceptionsTimestamp = _pref.getLong(OFFLINE_EXCEPTIONS_TIMESTAMP, 0);

        try {
            // Writes nothing unless some data is stored. "oct" is the time elapsed since the first
            // offline exception of the current count: a timestamp of 1000 read at 6000 gives 5000
            // ms.
            if (!Tools.isEmpty(lastUncaughtException) || !Tools.isEmpty(lastAsyncTaskException) || offlineExceptionsCount > 0) {
                request.startTag("error");
                String errorString = Tools.getDeviceInfoForServerLog(_androidContext);
                request.attribute("di", errorString);
                if (offlineExceptionsCount > 0) {
                    request.attribute("oc", offlineExceptionsCount);
                    request.attribute("oct", CurrentTimeProvider.currentLocalTime() - offlineExceptionsTimestamp);
                }
                if (lastUncaughtException != null) {
                    request.startTag("ue");
                    request.text(lastUncaughtException);
                    request.endTag("ue");
                }
                if (lastAsyncTaskException != null) {
                    request.startTag("ae");
                    request.text(lastAsyncTaskException);
                    request.endTag("ae");
                }
                request.endTag("error");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception in ErrorReporter.fillRequest");
            // Drops the stored values and saves this failure as the uncaught exception, so the
            // next fill sends it instead of the data that failed.
            resetErrors();

            // just save as new error
            saveUnhandledException(e);
        }
    }

    public void incrementOfflineExceptionsCount() {
        try {
            int count = _pref.getInt(OFFLINE_EXCEPTIONS_COUNT, 0);
            SharedPreferences.Editor editor = _pref.edit();
            // The timestamp is set only when the count leaves 0, so it marks the first exception
            // since the last reset, not the latest one.
            if (count == 0) {
                editor.putLong(OFFLINE_EXCEPTIONS_TIMESTAMP, CurrentTimeProvider.currentLocalTime());
            }
            count++;
            editor.putInt(OFFLINE_EXCEPTIONS_COUNT, count);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error when incrementOfflineExceptionsCount", e);
        }
    }

    /**
     * Unlike clearState, which empties the whole preferences file, this resets only the four keys
     * used here; putString with null removes a key.
     */
    public void resetErrors() {
        try {
            SharedPreferences.Editor editor = _pref.edit();
            editor.putInt(OFFLINE_EXCEPTIONS_COUNT, 0);
            editor.putLong(OFFLINE_EXCEPTIONS_TIMESTAMP, 0);
            editor.putString(LAST_UNCAUGHT_EXCEPTION, null);
            editor.putString(LAST_ASYNC_TASK_EXCEPTION, null);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error when putting exception", e);
        }
    }

    public void saveAsyncTaskException(Throwable ex) {
        putException(LAST_ASYNC_TASK_EXCEPTION, ex);
    }

    public void saveUnhandledException(Throwable ex) {
        putException(LAST_UNCAUGHT_EXCEPTION, ex);
    }
}
