/*
 * Queued request that measures the clock difference between device and server and stores it in the
 * context. fillRequest writes the current local and server times, adds device and rating details
 * at most once per interval, and records the send time last. handleResponse then reads the
 * server's receive and send times and computes the offset, so fillRequest must run first or the
 * send time stays 0.
 */
package com.mibetro.common.timesync;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.rating.RatingManager;

import java.util.TimeZone;

public class TimeSynchronizeMessage extends BaseSingleMessage {
    /**
     * 86400000 ms is 24 hours, the minimum gap between device info reports.
     */
    private static final long SEND_DEVICE_INFO_INTERVAL = 86400000L;
    private static final String ACTION_SEND_DEVICE_INFO = "sendDeviceInfo";
    private long _tCS;

    private long count(long tCR, long tCS, long tSS, long tSR) {
        Log.d(TAG, "client send request tCS: " + DateTools.formatDateTime_Debug(tCS));
        Log.d(TAG, "server send response tSS: " + DateTools.formatDateTime_Debug(tSS));
        Log.d(TAG, "client receive response tCR: " + DateTools.formatDateTime_Debug(tCR));


        // Round trip minus server processing time, halved; with tCS 1000, tSR 5100, tSS 5200, tCR
        // 1400 it gives (400 - 100) / 2 = 150.
        long delay = (tCR - tCS - tSS + tSR);
        delay /= 2;
        // The delay terms cancel, leaving ((tSR - tCS) + (tSS - tCR)) / 2; the example gives (4100
        // + 3800) / 2 = 3950, so the server runs 3950 ms ahead. Division truncates toward zero.
        long offset = (tSR - delay - tCS + tSS) - (tCR - delay);
        offset /= 2;

        final TimeZone defaultTimeZone = TimeZone.getDefault();
        Log.d(TAG, "Offset " + (offset + Math.signum(offset) * 10 * 60000) / 3600000F + " TimeZone = '" + defaultTimeZone.getDisplayName() + "' tzo = " + defaultTimeZone.getOffset(CurrentTimeProvider.currentLocalTime()) / 3600000);
        // server_time = local_time + offset
        return offset;
    }

    @Override
    public void fillRequest(XmlRequest msg) {
        msg.attribute("tl", CurrentTimeProvider.currentLocalTime());
        msg.attributeServerTime("ots", getContext().currentServerTime());

        final UserSettingsManager userSettingsManager = getContext().getUserSettingsManager();
        if (userSettingsManager.isEnoughTimeSinceLastAction(ACTION_SEND_DEVICE_INFO, SEND_DEVICE_INFO_INTERVAL)) {
            userSettingsManager.updateLastActionTime(ACTION_SEND_DEVICE_INFO);
            msg.attribute("di", Tools.getDeviceInfoForServerLog(getContext().getAndroidContext()));

            RatingManager ratingManager = getContext().getRatingManager();
            msg.attribute("zre", ratingManager.getConfig().isEnabled);
            msg.attribute("zrs", ratingManager.getRateChoiceId());
            msg.attribute("zrw", ratingManager.getCompletedWoCount());
            // Whole days since the last enable date: milliseconds divided into hours, then by 24.
            msg.attribute("zrei", (CurrentTimeProvider.currentLocalTime() - ratingManager.getLastEnableDate()) / 3600000L / 24L);
        }

        // Taken after all attributes are built, so time spent building the request is not counted
        // as network delay.
        _tCS = CurrentTimeProvider.currentLocalTime();
    }

    @Override
    public String getTagName() {
        return "ts";
    }

    @Override
    public void handleResponse(XmlResponseElement element) {
        super.handleResponse(element);

        long tCR = CurrentTimeProvider.currentLocalTime();

        long tSR = element.getDateAttribute("t1");
        long tSS = element.getDateAttribute("t2");
        getContext().setServerTimeOffset(count(tCR, _tCS, tSS, tSR));
    }
}
