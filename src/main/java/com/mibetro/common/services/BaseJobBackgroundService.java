/*
 * Drives a periodic task through JobScheduler as a chain of one-shot jobs. startImpl registers the
 * instance in a static map keyed by its JobService class and schedules the first job. Each time
 * BaseJobService reports a finished job, onAfterJobFinished schedules the next one or completes a
 * pending stop. The static set of running job classes lets stopImpl either finish the stop at once
 * or leave it to onAfterJobFinished. _schedulerLock guards both static collections across all
 * instances.
 */
package com.mibetro.common.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.services.jobs.JobIds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseJobBackgroundService extends BaseScheduledBackgroundService {
    private final static Object _schedulerLock = new Object();
    /**
     * Job classes whose job has started and not yet reported finishing.
     */
    private final static Set<Class<?>> _currentlyActiveServices = new HashSet<>();
    /**
     * One instance per job class; a second start with the same class replaces the entry.
     */
    private final static Map<Class<?>, BaseJobBackgroundService> _aliveServices = new HashMap<>();
    private final Context _context;
    private final Class<? extends JobService> _jobServiceClazz;
    private final int _jobId;
    private final MibetroContext _mibetroContext;

    public BaseJobBackgroundService(Context context, Class<? extends JobService> jobServiceClazz,
                                    int jobId) {
        super(context);
        _jobServiceClazz = jobServiceClazz;
        _context = context;
        // The application context must be a MibetroContext, otherwise this cast throws.
        _mibetroContext = (MibetroContext) context.getApplicationContext();
        _jobId = jobId;
    }

    public abstract long getInterval(MibetroContext context);


    private JobScheduler getJobScheduler() {
        return (JobScheduler) _context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Floors the interval at one minute: getInterval returning 1000 gives 60000.
     */
    private long getSafeInterval() {
        return Math.max(60000, getInterval(_mibetroContext));
    }

    /**
     * Called by BaseJobService when a job finishes or is stopped; a Stopping service is completed
     * here, any other registered one gets its next job after the full interval.
     */
    public static void onAfterJobFinished(Class<? extends BaseJobService> jobServiceClazz) {
        synchronized (_schedulerLock) {
            _currentlyActiveServices.remove(jobServiceClazz);
            if (_aliveServices.containsKey(jobServiceClazz)) {
                BaseJobBackgroundService baseJobBackgroundService =
                        _aliveServices.get(jobServiceClazz);
                if (ServiceState.Stopping == baseJobBackgroundService.getAliveState()) {
                    Log.i("JobService", "JobService " + jobServiceClazz.getSimpleName() +
                         " has finished. Fire stop wait event.");
                    baseJobBackgroundService.onAfterStop();
                } else {
                    Log.i("JobService", "JobService " + jobServiceClazz.getSimpleName() +
                            " has finished. Scheduling next job.");
                    baseJobBackgroundService.scheduleJob(false);
                }
            } else {
                Log.e("JobService", "JobService " + jobServiceClazz.getSimpleName() +
                        " has finished but there is no alive background service. Skipped " +
                        "scheduling next job");
            }
        }
    }

    public static void onBeforeJobStarted(Class<? extends BaseJobService> jobServiceClazz) {
        synchronized (_schedulerLock) {
            if (!_currentlyActiveServices.contains(jobServiceClazz)) {
                _currentlyActiveServices.add(jobServiceClazz);
            }
        }
    }

    private void scheduleJob(boolean fireImmediately) {
        JobInfo.Builder builder = new JobInfo.Builder(_jobId, new ComponentName(_context,
                _jobServiceClazz));
        // An immediate start uses zero latency; every later job waits the floored interval.
        builder.setMinimumLatency(fireImmediately ? 0 : getSafeInterval());
        fillJobInfoBuilder(builder);
        // Scheduling under an id already pending replaces that job, so each service keeps at most
        // one pending job.
        getJobScheduler().schedule(builder.build());
    }

    @Override
    public void onAfterStop() {
        // Once removed, onAfterJobFinished no longer reschedules for this class.
        _aliveServices.remove(_jobServiceClazz);
        super.onAfterStop();
    }

    @Override
    public void startImpl(boolean fireImmediately) {
        Log.i(TAG, "Starting service " + _jobServiceClazz.getSimpleName() + " interval " +
                getInterval(_mibetroContext));
        synchronized (_schedulerLock) {
            _aliveServices.put(_jobServiceClazz, this);
            // Registered before scheduling, under the lock, so a finishing job always finds this
            // instance.
            scheduleJob(fireImmediately);
        }
    }

    @Override
    public void stopImpl() {
        Log.i(TAG, "Stopping  service " + _jobServiceClazz.getSimpleName());
        synchronized (_schedulerLock) {
            // Drops the pending job and asks a running one to stop.
            getJobScheduler().cancel(_jobId);
            //  Check the service is still active.
            if (!_currentlyActiveServices.contains(_jobServiceClazz)) {
                Log.i(TAG, "There is no active IntentService now. " +
                        _jobServiceClazz.getSimpleName());
                onAfterStop();
            } else {
                Log.i(TAG, "Wait for IntentService. " + _jobServiceClazz.getSimpleName());
            }
        }
    }

    @Override
    public void wakeUpImpl(Class<?> intentServiceClazz) {
        Log.d(TAG, "wakeUp " + intentServiceClazz.getSimpleName());
        enqueueWork(intentServiceClazz, new Intent());
    }

    /**
     * The work runs as a job of its own id: enqueued under the scheduled job's id, it would replace
     * the scheduled job.
     */
    @Override
    public void enqueueWork(Class<?> intentServiceClazz, Intent work) {
        JobIntentService.enqueueWork(_context, intentServiceClazz, _jobId + JobIds.INTENT_SERVICE_JOB_ID_OFFSET, work);
    }

    /**
     * Hook for subclasses to add constraints; the default adds none.
     */
    public void fillJobInfoBuilder(JobInfo.Builder builder) {
    }

    @Override
    public Class<?> getIntentServiceClazz() {
        // Null makes wakeUp throw IllegalStateException unless a subclass supplies a class.
        return null;
    }
}
