/*
 * Counts ON_START events minus ON_STOP events of whatever lifecycle it is registered with, and
 * reports background when the count is zero. AtomicInteger keeps the updates consistent if the
 * callbacks and isInBackground run on different threads.
 */
package com.mibetro.common.ui.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.mibetro.common.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Can be used to determine whether application is in background or not.
 */
public class ApplicationLifecycleObserver implements LifecycleObserver {
    private static final String TAG = "ApplicationLifecycleObserver";

    private final AtomicInteger count = new AtomicInteger(0);

    public boolean isInBackground() {
        // The count starts at zero, so background is reported until the first ON_START arrives.
        return count.get() == 0;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onApplicationStart() {
        count.incrementAndGet();
        Log.d(TAG, "OnApplicationStart " + count.get());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onApplicationStop() {
        count.decrementAndGet();
        Log.d(TAG, "ONApplicationStop " + count.get());
    }
}
