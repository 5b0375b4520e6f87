/*
 * Runs GpsJob as scheduled job 4, spaced by the workflow fix interval, with wake-ups and single
 * tasks sent to GpsJobIntentService.
 */
package com.mibetro.common.services;

import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.GpsJob;
import com.mibetro.common.services.jobs.ServiceJob;

public class GpsJobService extends BaseJobService {

    public static BaseScheduledBackgroundService getService(Context context) {
        return new BaseJobBackgroundService(context, GpsJobService.class, 4) {
            @Override
            public long getInterval(MibetroContext context) {
                // Raised to at least 60000 ms by getSafeInterval.
                return context.getStaticData().getWorkFlowSettings().getFixIntervalInMillis();
            }

            @Override
            public Class<?> getIntentServiceClazz() {
                return GpsJobIntentService.class;
            }
        };
    }

    @Override
    public ServiceJob getServiceJob() {
        // Scheduled runs get no intent; the intent service passes its work intent instead.
        return new GpsJob(null);
    }
}
