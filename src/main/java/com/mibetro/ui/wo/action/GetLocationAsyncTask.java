/*
 * Location step for work-order actions that only demands a fix: null gives NO_LOCATION, any
 * location gives SERVER_SIDE_VALIDATION, with no distance check done here.
 */
package com.mibetro.ui.wo.action;

import android.location.Location;

import com.mibetro.gps.BaseGpsResultProcessor;

public final class GetLocationAsyncTask extends BaseWoGpsLocationAsyncTask {
    public GetLocationAsyncTask(BaseGpsResultProcessor result, WOActionWithGpsCheck targetActivity) {
        super("Getting location...", result, targetActivity);
    }

    @Override
    public WOActionGpsCheckResult getLocationCheckResult(Location location) {
        if (location == null) {
            return WOActionGpsCheckResult.NO_LOCATION;
        }

        // Leave last check to server side
        return WOActionGpsCheckResult.SERVER_SIDE_VALIDATION;
    }
}
