package com.mibetro.common.services.jobs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.annotation.Nullable;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.AndroidParcelSerializationContainer;
import com.mibetro.common.services.BaseScheduledBackgroundService;
import com.mibetro.common.services.GpsJobService;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.gps.GpsFixMessage;
import com.mibetro.gps.GpsLocation;
import com.mibetro.gps.GpsReason;
import com.mibetro.gps.GpsRequestData;
import com.mibetro.gps.SimpleGpsResultProcessor;
import com.mibetro.ui.permissions.Permission;

/**
 * GPS locator job.<br/>
 * initializes; then sends given {@link GpsFixMessage} (with {@link GpsReason#TIME_REASON} as a default one) when got the best location during specified time period
 *
 */
public class GpsJob implements ServiceJob {
    private static final String TAG = "GpsJob";


    /**
     * Name of the key for Gps location request data
     */
    public static final String INTENT_GPS_REQUEST_DATA = "INTENT_GPS_REQUEST_DATA";

    /**
     * User settings key for last location fix too
     */
    public static final String SETTINGS_LOCATION = "Location";
    /**
     * User settings key for last fix server time
     */
    public static final String SETTINGS_LAST_FIX_SERVER_TIME = "LastFixServerTime";
    public static final String SETTINGS_REQUEST_DATA = "Request data";
    //TODO thread safe user settings manager?
    private static final Object lastFixLock = new Object();

    private final Intent _intent;

    public GpsJob(@Nullable Intent intent) {
        _intent = intent;
    }


    public static BaseScheduledBackgroundService getService(Context context) {
        return GpsJobService.getService(context);
    }


    @Override
    public void doJob(final MibetroContext context) {
        Log.d(TAG, "Try to send gps 6x");
        // On API 29 and above, a run in the background without the background-location permission
        // ends here with no location request. Foreground runs and older releases go on.
        if (context.isInBackground() && Build.VERSION.SDK_INT >= 29 && !Permission.BACKGROUND_LOCATION.isGranted(context.getAndroidContext())) {
            //Permission for background location is not granted on the device. Do not request location
            return;
        }
        // A null intent, or one without the extra, falls back to a time-triggered request.
        GpsRequestData gpsRequest = _intent == null ? null : ((GpsRequestData) _intent.getSerializableExtra(INTENT_GPS_REQUEST_DATA));
        if (gpsRequest == null) {
            gpsRequest = new GpsRequestData(GpsReason.TIME_REASON);
        }

        Log.d(TAG, "START GPS SERVICE");

        SimpleGpsResultProcessor processor = new SimpleGpsResultProcessor(gpsRequest, context);
        // GpsLocation gets 30000 ms to find the best fix. The result goes to the processor, not
        // back to this method.
        GpsLocation.getLocation(context.getAndroidContext(), processor, GpsLocation.DEFAULT_WAIT_INTERVAL);

    }

    /**
     * The fix and request data are stored before the login check, so they are saved even when
     * nothing is sent.
     */
    public static void sendGpsMessage(MibetroContext context, GpsRequestData requestData, Location fix) {
        //save current gps location and time to settings
        setLastGpsFix(fix, requestData, context);

        Log.d(TAG,"RESULT Got the location!");
        Log.d(TAG," "+fix.getAccuracy()+" "+fix.getLatitude()+"  "+fix.getLongitude());

        if (!context.isLoggedIn()) {
            //unauthorized user - do not send location
            return;
        }
        GpsFixMessage fixMessage = new GpsFixMessage(fix, requestData, context);
        context.getMessageManager().sendMessage(fixMessage);
        Log.d(TAG,"SEND GPS MESSAGE");
    }

    /**
     * Saves given {@link Location} fix and corresponding request data to settings.
     */
    public static void setLastGpsFix(Location fix, GpsRequestData requestData, MibetroContext context) {
        // All three keys are written under one static lock, so concurrent callers of this method
        // cannot interleave location, request data and time from different fixes.
        synchronized (lastFixLock) {
            UserSettingsManager settingsManager = context.getUserSettingsManager();
            settingsManager.remove(SETTINGS_LOCATION);
            settingsManager.set(SETTINGS_LOCATION, new AndroidParcelSerializationContainer(fix));

            settingsManager.remove(SETTINGS_REQUEST_DATA);
            settingsManager.set(SETTINGS_REQUEST_DATA, requestData);

            settingsManager.remove(SETTINGS_LAST_FIX_SERVER_TIME);
            // The time saved is the server time, not the device clock, stored as a formatted
            // string.
            settingsManager.set(SETTINGS_LAST_FIX_SERVER_TIME, DateTools.formatDateTimeAMPM(context.currentServerTime(), false));
        }
    }


}
