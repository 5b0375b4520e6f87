/*
 * Sends a fresh time synchronize message directly to the server with no request sequence, and
 * getService returns the matching background service. Offline and any other exceptions are logged
 * and not rethrown.
 */
package com.mibetro.common.services.jobs;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.jcservice.RequestsSequence;
import com.mibetro.common.services.BackgroundService;
import com.mibetro.common.services.TimeSyncJobService;
import com.mibetro.common.timesync.TimeSynchronizeMessage;

/**
 * Time synchronizer job.<br/>
 * sends {@link TimeSynchronizeMessage} to get time from the server
 *
 */
public class TimeSyncJob implements ServiceJob {
    private static final String TAG = "TimeSyncJob";

    public static BackgroundService getService(Context context) {
        return TimeSyncJobService.getService(context);
    }

    @Override
    public void doJob(MibetroContext context) {
        Log.d(TAG, "Try to send time sync 6x");
        try {
            TimeSynchronizeMessage message = new TimeSynchronizeMessage();
            // An OfflineException from this send reaches the first catch; any other exception
            // reaches the second.
            context.getMessageManager().sendDirectMessage(message, RequestsSequence.NoSequence);
        } catch (OfflineException e) {
            Log.e(TAG, "Device is Offline", e);
        } catch (Exception e) {
            Log.e(TAG, "Unknown problem", e);
        }
    }
}
