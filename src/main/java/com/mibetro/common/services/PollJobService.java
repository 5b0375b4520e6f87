/*
 * Runs PollJob as scheduled job 1 at the session's poll interval, only when a network is
 * available, with wake-ups and single tasks sent to PollJobIntentService.
 */
package com.mibetro.common.services;

import android.app.job.JobInfo;
import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.PollJob;
import com.mibetro.common.services.jobs.ServiceJob;

public class PollJobService extends BaseJobService {

    public static BaseScheduledBackgroundService getService(Context context) {
        return new BaseJobBackgroundService(context, PollJobService.class, 1) {
            @Override
            public long getInterval(MibetroContext context) {
                // The poll interval is in seconds: 30 becomes 30000 ms, which getSafeInterval then
                // raises to 60000.
                return 1000 * context.getSession().getPollInterval();
            }

            @Override
            public void fillJobInfoBuilder(JobInfo.Builder builder) {
                super.fillJobInfoBuilder(builder);
                // The job waits until any kind of network connection is present.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }

            @Override
            public Class<?> getIntentServiceClazz() {
                return PollJobIntentService.class;
            }
        };
    }

    @Override
    public ServiceJob getServiceJob() {
        return new PollJob();
    }
}
