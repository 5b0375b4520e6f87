/*
 * Base background task that waits for a location from a BaseGpsResultProcessor and hands back the
 * Location it produces, showing progress UI only while the processor has not yet finished.
 */
package com.mibetro.ui.wo.action;

import android.location.Location;

import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.gps.BaseGpsResultProcessor;

public abstract class AbstractGpsLocationAsyncTask<ActivityT extends BaseActivity> extends MibetroAsyncTask<ActivityT, Location> {
    private final BaseGpsResultProcessor _result;

    public AbstractGpsLocationAsyncTask(String name, BaseGpsResultProcessor result) {
        super(name);
        dontShowProgressUIOnStart();
        _result = result;
    }

    public final Location makeBackgroundJob() throws Exception {
        // Without a processor the job yields a null location and shows no progress.
        if (_result == null)
            return null;
        if (!_result.isFinished())
            showProgressUI();
        // Blocks for at most 30000 ms, that is 30 seconds.
        return _result.waitForLocation(30000L);
    }
}
