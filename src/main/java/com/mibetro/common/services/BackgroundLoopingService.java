package com.mibetro.common.services;

/**
 * A background service that sends one message at a time while it is not empty, sleeping
 * getSleepInterval milliseconds between them.
 */
public interface BackgroundLoopingService extends BackgroundService {
    long getSleepInterval();

    boolean isEmpty();

    void sendSingleMessage();

    /**
     * Kicks the service to send at once instead of waiting for the sleep interval.
     */
    void wakeUp();
}
