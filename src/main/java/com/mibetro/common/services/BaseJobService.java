/*
 * Runs the subclass's ServiceJob on an AsyncTask background thread whenever the system starts this
 * job, but only while the user is logged in. Both ways a run can end, finishing normally or being
 * stopped, notify BaseJobBackgroundService, which schedules the next job or completes a pending
 * stop.
 */
package com.mibetro.common.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.services.jobs.ServiceJob;

public abstract class BaseJobService extends JobService {
    private final String TAG = this.getClass().getSimpleName();

    public abstract ServiceJob getServiceJob();

    /**
     * Null when the application is not a MibetroContext or getApplication throws.
     */
    @Nullable
    public final MibetroContext getContext() {
        try {
            if (getApplication() instanceof MibetroContext) {
                return (MibetroContext) getApplication();
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public final boolean onStartJob(final JobParameters params) {
        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                MibetroContext context = getContext();
                // A skipped run still reaches onPostExecute, so the schedule chain continues even
                // while logged out.
                if (context != null && context.isLoggedIn()) {
                    // Marked active before the work so a concurrent stopImpl waits for this run.
                    BaseJobBackgroundService.onBeforeJobStarted(BaseJobService.this.getClass());
                    getServiceJob().doJob(context);
                    return true;
                }
                Log.d(TAG, "Skip starting JobService because user is not logged in");
                return false;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                jobFinished(params, true);
                // Scheduling here under the same id replaces any job the system queued for the
                // reschedule request above.
                BaseJobBackgroundService.onAfterJobFinished(BaseJobService.this.getClass());
            }
        }).execute();
        // True tells the system the work continues off the main thread until jobFinished.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // A system stop counts as a finished run; returning true asks the system to reschedule.
        BaseJobBackgroundService.onAfterJobFinished(this.getClass());
        return true;
    }
}
