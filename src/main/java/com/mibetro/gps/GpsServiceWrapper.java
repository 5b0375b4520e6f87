/*
 * Runs a scheduled background GPS service only while two flags are both true: the caller has
 * started the wrapper, and GPS is enabled. setGpsEnabled, start and stop each lock on the wrapped
 * service, change one flag and call updateState, which starts or stops the service to match the
 * flags. The other members pass straight through to the wrapped service.
 */
package com.mibetro.gps;

import android.content.Context;
import android.content.Intent;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.services.BackgroundService;
import com.mibetro.common.services.BaseScheduledBackgroundService;
import com.mibetro.common.utils.concurrent.Waitable;

public class GpsServiceWrapper
        implements BackgroundService {
    private static final String TAG = GpsServiceWrapper.class.getSimpleName();
    private final MibetroContext _mibetroContext;
    private final BaseScheduledBackgroundService _gpsService;
    /**
     * Both flags are volatile so isGpsEnabled can read them without the lock. Writes happen under
     * the lock. GPS starts enabled, so a call to start() alone is enough to run the service.
     */
    private volatile boolean _gpsEnabled = true;
    private volatile boolean _serviceStarted = false;

    public GpsServiceWrapper(Context context, BaseScheduledBackgroundService gpsService) {
        _gpsService = gpsService;
        _mibetroContext = (MibetroContext) context.getApplicationContext();
    }

    /**
     * Starts the service only when both flags are true and it is not alive, and stops it only when
     * a flag is false and it is alive, so repeated calls change nothing. skipWait matters only
     * when starting. Callers hold the lock so that the flag check and the start or stop cannot
     * interleave with another flag change.
     */
    private void updateState(boolean skipWait) {
        if (_gpsEnabled && _serviceStarted) {
            if (!_gpsService.isAlive()) {
                Log.i(TAG, "Starting GPS service _gpsEnabled = " + _gpsEnabled + ", _serviceStarted = "
                        + _serviceStarted);
                _gpsService.start(skipWait);
            }
        }
        else {
            if (_gpsService.isAlive()) {
                Log.i(TAG, "Stopping GPS service _gpsEnabled = " + _gpsEnabled + ", _serviceStarted = "
                        + _serviceStarted);
                _gpsService.stop();
            }
        }
    }

    public ServiceState getAliveState() {
        return _gpsService.getAliveState();
    }

    public Waitable getStopWaitEvent() {
        return _gpsService.getStopWaitEvent();
    }

    public boolean isAlive() {
        return ServiceState.Alive == getAliveState();
    }

    public boolean isGpsEnabled() {
        return _gpsEnabled;
    }

    public void runSingleTask(Intent intent) {
        _gpsService.runSingleTask(intent);
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        // Uses the wrapped service object as the lock, the same one that start and stop use.
        synchronized (_gpsService) {
            _gpsEnabled = gpsEnabled;
            updateState(false);
        }
    }

    public void start(boolean skipWait) {
        synchronized (_gpsService) {
            _serviceStarted = true;
            updateState(skipWait);
        }
    }

    public void stop() {
        synchronized (_gpsService) {
            _serviceStarted = false;
            updateState(false);
        }
    }

}
