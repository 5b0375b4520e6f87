/*
 * GPS check for work-order actions that needs a fix near the work order. Null gives NO_LOCATION;
 * otherwise the work-order manager's proximity test for the work order given at construction
 * decides between NEAR and FAR.
 */
package com.mibetro.ui.wo.action;

import android.location.Location;

import com.mibetro.gps.BaseGpsResultProcessor;
import com.mibetro.wo.WorkOrder;

public final class ValidateLocationAsyncTask extends BaseWoGpsLocationAsyncTask {
    private final WorkOrder _wo;

    public ValidateLocationAsyncTask(BaseGpsResultProcessor result, WorkOrder workOrder, WOActionWithGpsCheck targetActivity) {
        super("Validating location...", result, targetActivity);
        _wo = workOrder;
    }

    @Override
    public WOActionGpsCheckResult getLocationCheckResult(Location location) {
        if (location == null) {
            return WOActionGpsCheckResult.NO_LOCATION;
        }

        // Proximity is judged by the work-order manager from the target activity's context.
        return getTargetActivity().getContext().getWorkOrderManager().isLocatedNearWO(_wo, location) ?
                WOActionGpsCheckResult.NEAR :
                WOActionGpsCheckResult.FAR;
    }
}
