package com.mibetro.common.utils.concurrent;

/**
 * Something a thread can wait on until it is signaled, such as a service stop event.
 */
public interface Waitable {
    void await() throws InterruptedException;

    /**
     * @return true if signaled within the given number of milliseconds.
     */
    boolean await(long milliseconds) throws InterruptedException;

    boolean isSignaled();
}
