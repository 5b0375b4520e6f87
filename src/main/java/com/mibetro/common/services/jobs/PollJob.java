/*
 * Builds a poll message, sends it to the server, and records the poll time in user settings so
 * callers can throttle polling. The message carries an alert handler and three server update
 * handlers registered under short keys. canSendPoll checks that more than a minute has passed
 * since the recorded poll time. createPollMessage resets that time whenever a message is built.
 * doJob builds the message and sends it directly on the PollService request sequence, logging
 * offline or other failures instead of throwing.
 */
package com.mibetro.common.services.jobs;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.alert.AlertHandlerImpl;
import com.mibetro.common.Log;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.jcservice.RequestsSequence;
import com.mibetro.common.services.BaseScheduledBackgroundService;
import com.mibetro.common.services.PollJobService;
import com.mibetro.poll.PollMessage;
import com.mibetro.staticdata.StaticDataUpdateHandler;
import com.mibetro.wo.WoDetailsUpdateHandler;
import com.mibetro.wo.WoListUpdateHandler;

public class PollJob implements ServiceJob {
    private static final String TAG = "PollJob";
    private static final String KEY_LAST_POLL = "KEY_LAST_POLL";
    // 1 min
    private static final long MIN_POLL_INTERVAL = 60000;

    /**
     * True only when strictly more than 60000 ms have passed since the stored poll time; with no
     * stored time the last time reads as 0, so the first call returns true.
     */
    public static boolean canSendPoll(BaseContext baseContext) {
        return baseContext.getUserSettingsManager().isEnoughTimeSinceLastAction(KEY_LAST_POLL, MIN_POLL_INTERVAL);
    }

    public static PollMessage createPollMessage(BaseContext baseContext) {
        PollMessage msg = new PollMessage();
        msg.setAlertHandler(new AlertHandlerImpl(baseContext));
        msg.setServerUpdateHandler("pwl", new WoListUpdateHandler(baseContext));
        msg.setServerUpdateHandler("pw", new WoDetailsUpdateHandler(baseContext));
        msg.setServerUpdateHandler("ps",
                                   new StaticDataUpdateHandler(baseContext));
        // The time is stamped when the message is built, not after it is sent, so a send that
        // fails still counts as a poll for canSendPoll.
        baseContext.getUserSettingsManager().updateLastActionTime(KEY_LAST_POLL);
        return msg;
    }

    public static BaseScheduledBackgroundService getService(Context context) {
        return PollJobService.getService(context);
    }

    @Override
    public void doJob(MibetroContext context) {
        Log.d(TAG, "Try to send poll message 6x");
        try {
            PollMessage msg = PollJob.createPollMessage(context);
            context.getMessageManager().sendDirectMessage(msg, RequestsSequence.PollService);
        } catch (OfflineException e) {
            Log.e(TAG, "Device is Offline", e);
        } catch (Exception e) {
            Log.e(TAG, "Unknown problem", e);
        }
    }
}
