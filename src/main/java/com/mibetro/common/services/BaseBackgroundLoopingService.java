/*
 * Runs a service's work on a dedicated thread with its own Android Looper, one handler message per
 * work step. startImpl creates and starts a LoopingThread. That thread registers a receiver for
 * the UI activation broadcast, builds its Handler and loops until stopLooper quits it. It then
 * calls onAfterStop, which unregisters the receiver and marks the service stopped. Each handled
 * message calls sendSingleMessage and, while the service is not empty and still alive, posts
 * itself again after getSleepInterval. wakeUp, whether called directly or from the broadcast,
 * posts an extra message so work runs without waiting for the delay.
 */
package com.mibetro.common.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mibetro.common.Log;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.persistence.CommonPersistenceHelper;

public abstract class BaseBackgroundLoopingService<ContextT extends BaseContext>
        extends BaseBackgroundService implements BackgroundLoopingService {
    /**
     * Global tag.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Runs wakeUp event through UI activation broadcast.
     */
    private final IntentFilter _intentFilter
            = new IntentFilter("com.mibetro.common.ui.active.broadcast");

    /**
     * Every matching broadcast goes to wakeUp, which does nothing unless the service is alive.
     */
    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "waking up service " + BaseBackgroundLoopingService.this +
                    " on ui activation.");
            wakeUp();
        }
    };

    /**
     * Service looping queue.
     */
    private LoopingThread _queue;
    private final ContextT _context;
    private final Context _appContext;

    /**
     * Creates new instance of <code>BaseBackgroundLoopingService</code> class.
     */
    public BaseBackgroundLoopingService(ContextT context, Context appContext) {
        _appContext = appContext;
        _context = context;
    }

    public final Context getAppContext() {
        return _appContext;
    }

    public final ContextT getContext() {
        return _context;
    }

    public final CommonPersistenceHelper getDBHelper() {
        return _context.getDBHelper();
    }

    @Override
    public void onAfterStop() {
        // The receiver is unregistered before super signals the stop wait event, so waiters see a
        // fully detached service; this must pair with the registration made in LoopingThread.run.
        unregisterUIStateReceiver();
        super.onAfterStop();
    }

    public void registerUIStateReceiver() {
        // From API 26 the flags overload is used so only this app's broadcasts arrive; older
        // versions instead require senders to hold the given permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _appContext.registerReceiver(_broadcastReceiver, _intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getAppContext().registerReceiver(_broadcastReceiver, _intentFilter,
                    "com.mibetro.ifsm.receiver", null);
        }
    }

    /**
     * Custom implementation of service launching.
     *
     * @param fireImmediately need to start service immediately.
     */
    @Override
    public void startImpl(boolean fireImmediately) {
        Log.d(TAG, "Start looping service");
        // Each start builds a new thread and replaces any earlier reference; the thread is named
        // after the concrete class.
        _queue = new LoopingThread(this, TAG);
        _queue.start();
    }

    @Override
    public void stopImpl() {
        Log.d(TAG, "Stop looping service " + (_queue != null));
        // stopLooper quits the looper, or has the thread quit it once its handler is created.
        if (_queue != null) {
            _queue.stopLooper();
        }
    }

    public void unregisterUIStateReceiver() {
        getAppContext().unregisterReceiver(_broadcastReceiver);
    }

    /**
     * Called if someone wants to kick service immediately (can be invoked directly).
     */
    @Override
    public final void wakeUp() {
        Log.d(TAG, "wakeUp " + (_queue != null));
        // Only an alive service forwards the wake-up; the thread itself drops it if its handler
        // does not exist yet.
        if (isAlive()) {
            _queue.wakeUp();
        }
    }

    /**
     * A Looper thread owned by one service; it sets up, loops and tears down the service's work in
     * run.
     */
    public static class LoopingThread extends Thread {
        /**
         * The thread tag (for debug purposes).
         */
        private final String TAG;
        /**
         * The handler of this thread's looper.
         */
        private volatile Handler _handler;
        /**
         * Set by stopLooper so a stop requested before the handler exists is not lost.
         */
        private volatile boolean _quitRequested;

        /**
         * The running service.
         */
        private final BaseBackgroundLoopingService _service;

        /**
         * Constructor.
         *
         * @param runnable service.
         * @param name     the thread name (for debugging).
         */
        public LoopingThread(BaseBackgroundLoopingService runnable, String name) {
            super(name);
            _service = runnable;
            TAG = name + ".LoopingThread";
        }

        @Override
        public void run() {
            Log.d(TAG, "Preparing queue");
            // prepare must come before the no-argument Handler below, which binds to the current
            // thread's looper.
            Looper.prepare();
            // Registered from this thread so that the unregister in onAfterStop always follows a
            // registration.
            _service.registerUIStateReceiver();
            try {
                _handler = new Handler() {
                    public void handleMessage(final Message msg) {
                        try {
                            // Inside try so the follow-up message is still posted if a step
                            // throws; the exception then leaves Looper.loop and the outer finally
                            // stops the service.
                            _service.sendSingleMessage();
                        } finally {
                            if (!_service.isEmpty()) {
                                if (_service.isAlive()) {
                                    // With a sleep interval of 5000 ms the next step runs 5 s
                                    // later; wakeUp messages start extra chains alongside this
                                    // one.
                                    sendMessageDelayed(_handler.obtainMessage(),
                                            _service.getSleepInterval());
                                    Log.d(TAG, "Reschedule message sending once again.");
                                } else {
                                    Log.i(TAG,
                                            "Service queue is not empty but service is not alive.");
                                }
                            }
                        }
                    }
                };
                // stopLooper may have set the flag before _handler existed; quitting here makes
                // Looper.loop return at once.
                if (_quitRequested) {
                    Looper.myLooper().quit();
                }
                Log.d(TAG, "Queue is ready to loop " + this + " " + _service);
                Looper.loop();
                Log.d(TAG, "Stopped looping " + this + " " + _service);
            } finally {
                // Runs however the loop ends, on a normal quit or on an exception from a step.
                _service.onAfterStop();
            }
        }

        public void stopLooper() {
            // The flag is set before _handler is read, matching the order in run, so a stop racing
            // with startup is caught on one side or the other.
            _quitRequested = true;
            if (_handler != null) {
                _handler.getLooper().quit();
            }
        }

        public void wakeUp() {
            Log.d(TAG, "wakeUp " + (_handler != null));
            if (_handler != null) {
                _handler.sendMessage(_handler.obtainMessage());
            }
        }
    }
}
