package com.mibetro.common.services;

import android.content.Context;
import android.content.Intent;

public abstract class BaseScheduledBackgroundService extends BaseBackgroundService {
    private final Context _context;

    public BaseScheduledBackgroundService(Context context) {
        _context = context;
    }

    /**
     * Runs an one-time IntentService to execute the needed task.
     */
    public final void runSingleTask(Intent taskIntent) {
        // The target is getIntentServiceClazz, with the extras copied from taskIntent.
        Intent intent = new Intent(_context, getIntentServiceClazz());
        intent.putExtras(taskIntent);
        // From API 26 a JobIntentService ignores startService, so the task is enqueued as work.
        enqueueWork(getIntentServiceClazz(), intent);
    }

    public abstract void enqueueWork(Class<?> intentServiceClazz, Intent work);


    public abstract void wakeUpImpl(Class<?> intentServiceClazz);

    public abstract Class<?> getIntentServiceClazz();

    public final void wakeUp() {
        Class<?> clazz = getIntentServiceClazz();
        // A null class means this service has no wake-up support.
        if (clazz == null) {
            throw new IllegalStateException("wakeUp() is not implemented for this service");
        }
        wakeUpImpl(clazz);
    }
}
