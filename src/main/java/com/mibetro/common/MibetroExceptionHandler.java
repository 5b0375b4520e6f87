/*
 * Handles uncaught exceptions by saving the exception, flagging the next start as a restore after
 * a crash, clearing user state and opening ExceptionActivity. It then passes the crash on to the
 * handler that was the default when this one was built. Crashes on worker threads are posted to
 * the UI thread so this work runs there.
 */
package com.mibetro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mibetro.MibetroApplication;
import com.mibetro.common.ui.lifecycle.ExceptionActivity;
import com.mibetro.settings.SharedPreferencesHelper;

import timber.log.Timber;

public class MibetroExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "MibetroExceptionHandler";

    private static final String IS_RESTORING_AFTER_UNCAUGHT_EXCEPTION = "restoringAfterUncaughtException";

    private final Thread.UncaughtExceptionHandler _defaultUncaughtExceptionHandler;

    private final MibetroApplication _context;
    private final Handler _uiThreadHandler;
    private final long _uiThreadId;

    public MibetroExceptionHandler(Context context, Handler uiThreadHandler, long uiThreadId) {
        super();
        _context = (MibetroApplication) context.getApplicationContext();
        // Captured at construction, so this object must be built before it is installed as the
        // default; otherwise it would pass crashes to itself.
        _defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        _uiThreadHandler = uiThreadHandler;
        _uiThreadId = uiThreadId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return SharedPreferencesHelper.getSettingsPrefs(context);
    }

    @SuppressWarnings("unused")
    public static boolean isRestoringAfterUncaughtException(Context context) {
        return getPreferences(context).getBoolean(IS_RESTORING_AFTER_UNCAUGHT_EXCEPTION, false);
    }

    public static void setRestoringAfterUncaughtException(Context context, boolean restoring) {
        getPreferences(context).edit().putBoolean(IS_RESTORING_AFTER_UNCAUGHT_EXCEPTION, restoring).commit();
    }

    public void performUncaught(Thread thread, Throwable ex) {
        {
            // The exception is persisted first, before any clearing, so it is stored even if a
            // later step throws.
            new ErrorReporter(_context).saveUnhandledException(ex);
            setRestoringAfterUncaughtException(_context, true);
            if (_context.getRatingManager() != null) {
                _context.getRatingManager().handleCrash();
            } else {
                Timber.e("RatingManager is null");
            }

            // Read before the clearing calls below, which reset application state.
            boolean wasLoggedIn = _context.isLoggedIn();

            SharedPreferencesHelper.clearUserSpecificPrefs(_context);
            _context.clearApplicationState();
            _context.clearFarmApiState();

            // Closing the log flushes the file handler before the default handler runs last.
            Log.close();
            ExceptionActivity.show(_context, wasLoggedIn);

            //complete crash processing
            _defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Log.d(TAG, "UNCAUGHT ERROR HAPPENED");

        if (Thread.currentThread().getId() == _uiThreadId) {
            Log.e(TAG, "BROKEN UI", ex);
            performUncaught(thread, ex);
        } else {
            Log.e(TAG, "BROKEN WORKER", ex);
            // The worker thread returns after posting. The UI thread later runs the handling and
            // passes the worker's Thread object to the default handler.
            _uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    performUncaught(thread, ex);
                }
            });
        }
    }
}
