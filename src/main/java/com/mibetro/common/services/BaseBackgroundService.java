package com.mibetro.common.services;

import com.mibetro.common.Log;
import com.mibetro.common.utils.concurrent.Waitable;
import com.mibetro.common.utils.concurrent.WaitableEvent;

/**
 * Lifecycle is NotWorking, then Alive on start, then Stopping on stop, then NotWorking again in
 * onAfterStop. Every state change is made under _lifeCycleLock.
 */
public abstract class BaseBackgroundService implements BackgroundService {
    /**
     * The lock to sync service start/stop.
     */
    private final Object _lifeCycleLock = new Object();
    /**
     * Orders a stop after the startImpl call of a start that is already underway.
     */
    private final Object _startStopLock = new Object();
    protected final String TAG = getClass().getSimpleName();
    /**
     * Current alive state.
     */
    private ServiceState _aliveState;
    /**
     * Wait event for this service (is {@link com.mibetro.common.utils.concurrent.WaitableEvent#SIGNALED}). Is set to NOT_SIGNALED only if service has been
     * started and is finished when service stopped.
     */
    private WaitableEvent _stopWaitEvent;

    /**
     * Creates new instance of <code>BaseBackgroundService</code> class.
     */
    public BaseBackgroundService() {
        // A service that never started holds the shared signaled event.
        _stopWaitEvent = WaitableEvent.SIGNALED;
        _aliveState = ServiceState.NotWorking;
    }

    public final ServiceState getAliveState() {
        synchronized (_lifeCycleLock) {
            return _aliveState;
        }
    }

    public final Waitable getStopWaitEvent() {
        synchronized (_lifeCycleLock) {
            return _stopWaitEvent;
        }
    }

    public final boolean isAlive() {
        synchronized (_lifeCycleLock) {
            return ServiceState.Alive == _aliveState;
        }
    }

    public void onAfterStop() {
        synchronized (_lifeCycleLock) {
            _aliveState = ServiceState.NotWorking;
            _stopWaitEvent.signalEvent();
        }
    }

    /**
     * Starts service.
     *
     * @param fireImmediately is true then the first session of service is triggered right now.
     */
    public final void start(final boolean fireImmediately) {
        Log.i(TAG, "Starting service " + getClass().getCanonicalName());
        synchronized (_startStopLock) {
        synchronized (_lifeCycleLock) {
            // Throws while Alive or still Stopping, so a restart must wait until onAfterStop has
            // run.
            if (_aliveState != ServiceState.NotWorking) {
                throw new IllegalStateException("Can't start service " +
                        getClass().getCanonicalName() + " that is not fully stopped yet: " +
                        _aliveState);
            }
            _aliveState = ServiceState.Alive;
            // Reset wait event.
            _stopWaitEvent = new WaitableEvent();
        }
        // Called outside _lifeCycleLock, but a concurrent stop waits until it returns.
        startImpl(fireImmediately);
        }
    }

    /**
     * Stops service (actual op is executed with current thread).
     */
    public final void stop() {
        // The state is read without the lock here and is used for logging only.
        Log.i(TAG, "Stopping service " + getClass().getCanonicalName() + " state = " +
                _aliveState);
        boolean stop = false;
        synchronized (_startStopLock) {
        synchronized (_lifeCycleLock) {
            // Only an Alive service moves to Stopping. Repeated stops, or stopping a NotWorking
            // service, do nothing, so stopImpl runs at most once per start.
            if (ServiceState.Alive == _aliveState) {
                _aliveState = ServiceState.Stopping;
                stop = true;
            }
        }
        }
        if (stop) {
            stopImpl();
        }
    }

    /**
     * Custom implementation of service launching.
     *
     * @param fireImmediately need to start service immediately.
     */
    public abstract void startImpl(boolean fireImmediately);

    public abstract void stopImpl();
}
