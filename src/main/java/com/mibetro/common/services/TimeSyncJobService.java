/*
 * Runs TimeSyncJob as scheduled job 2 every hour when a network is available; it supplies no
 * intent service class, so wakeUp throws.
 */
package com.mibetro.common.services;

import android.app.job.JobInfo;
import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.ServiceJob;
import com.mibetro.common.services.jobs.TimeSyncJob;

public class TimeSyncJobService extends BaseJobService {
    /**
     * 3,600,000 ms, one hour.
     */
    public final static int SYNCHRONIZATION_DELAY = 1000 * 60 * 60;

    public static BackgroundService getService(Context context) {
        return new BaseJobBackgroundService(context, TimeSyncJobService.class, 2) {
            @Override
            public long getInterval(MibetroContext context) {
                return SYNCHRONIZATION_DELAY;
            }

            @Override
            public void fillJobInfoBuilder(JobInfo.Builder builder) {
                super.fillJobInfoBuilder(builder);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
        };
    }

    @Override
    public ServiceJob getServiceJob() {
        return new TimeSyncJob();
    }
}
