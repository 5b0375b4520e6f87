package com.mibetro.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JobScheduler as the system keeps it: work enqueued for a job (JobIntentService) is held until
 * the job runs, where Robolectric's own scheduler drops it. AppHost hands it to the service.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final Map<Integer, List<JobWorkItem>> WORK = new HashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.computeIfAbsent(job.getId(), id -> new ArrayList<>()).add(work);
        }
        return schedule(job);
    }
}
