/*
 * Runs SettingsSyncJob as scheduled job 3 once a day when a network is available; it supplies no
 * intent service class, so wakeUp throws.
 */
package com.mibetro.common.services;

import android.app.job.JobInfo;
import android.content.Context;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.ServiceJob;
import com.mibetro.common.services.jobs.SettingsSyncJob;

public class SettingsSyncJobService extends BaseJobService {
    /**
     * 86,400,000 ms, one day, well within int range.
     */
    public final static int SYNCHRONIZATION_DELAY = 1000 * 60 * 60 * 24;

    public static BackgroundService getService(Context context) {
        return new BaseJobBackgroundService(context, SettingsSyncJobService.class, 3) {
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
        return new SettingsSyncJob();
    }
}
