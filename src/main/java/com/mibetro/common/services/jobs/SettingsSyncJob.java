/*
 * Asks the server for settings by sending a settings poll message whose update handler under key
 * "a" is a rating-settings handler, sent directly with no request sequence. doJob catches offline
 * and any other exception and only logs them, so a failed sync ends the job without rethrowing and
 * nothing here retries it.
 */
package com.mibetro.common.services.jobs;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.jcservice.RequestsSequence;
import com.mibetro.common.services.BackgroundService;
import com.mibetro.common.services.SettingsSyncJobService;
import com.mibetro.poll.settings.SettingsPollMessage;
import com.mibetro.rating.RatingSettingsUpdateHandler;

/**
 * Settings synchronizer job.<br/>
 * sends {@link SettingsPollMessage} to get settings from the server
 *
 */
public class SettingsSyncJob implements ServiceJob {
    private static final String TAG = "SettingsSyncJob";

    public static SettingsPollMessage createMessage(MibetroContext context) {
        SettingsPollMessage message = new SettingsPollMessage();
        message.setServerUpdateHandler(
                "a",
                new RatingSettingsUpdateHandler(context)
        );
        return message;
    }

    public static BackgroundService getService(Context context) {
        return SettingsSyncJobService.getService(context);
    }

    @Override
    public void doJob(MibetroContext context) {
        Log.d(TAG, "Try to send settings refresh message 6x");
        try {
            SettingsPollMessage message = SettingsSyncJob.createMessage(context);
            // Sent with NoSequence rather than a named sequence like the poll job's; an
            // OfflineException from this call is handled by the first catch.
            context.getMessageManager().sendDirectMessage(message, RequestsSequence.NoSequence);
        } catch (OfflineException e) {
            Log.e(TAG, "Device is Offline", e);
        } catch (Exception e) {
            Log.e(TAG, "Unknown problem", e);
        }
    }
}
