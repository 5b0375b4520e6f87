/*
 * A one-shot event backed by a count-down latch of one. signalEvent releases every current and
 * future waiter, and the event can never be reset. SIGNALED is a shared, already-signaled instance
 * for callers that need no wait.
 */
package com.mibetro.common.utils.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WaitableEvent implements Waitable {
    private final CountDownLatch _countDownLatch = new CountDownLatch(1);

    public static final WaitableEvent SIGNALED = createSignaled();

    private static WaitableEvent createSignaled() {
        WaitableEvent result = new WaitableEvent();
        result.signalEvent();
        return result;
    }

    @Override
    public void await() throws InterruptedException {
        _countDownLatch.await();
    }

    @Override
    public boolean await(long milliseconds) throws InterruptedException {
        // Returns false if the time runs out before the signal and true as soon as it is signaled.
        return _countDownLatch.await(milliseconds,  TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isSignaled() {
        synchronized (_countDownLatch) {
            return _countDownLatch.getCount() == 0;
        }
    }

    public void signalEvent() {
        // Checking the count under the same lock isSignaled uses makes repeated signals harmless
        // no-ops.
        synchronized (_countDownLatch) {
            if (_countDownLatch.getCount() > 0)
                _countDownLatch.countDown();
        }
    }
}
