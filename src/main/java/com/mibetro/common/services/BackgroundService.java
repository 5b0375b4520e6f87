package com.mibetro.common.services;

import com.mibetro.common.utils.concurrent.Waitable;

/**
 * A service the application starts after login and stops on logout.
 */
public interface BackgroundService {
    /**
     * Lifecycle states: NotWorking, then Alive on start, then Stopping on stop, then NotWorking.
     */
    enum ServiceState {
        NotWorking,
        Alive,
        Stopping
    }

    ServiceState getAliveState();

    /**
     * @return the event that is signaled once the service has fully stopped.
     */
    Waitable getStopWaitEvent();

    void start(boolean fireImmediately);

    void stop();
}
