/*
 * Judges location fixes against one work order and later tells whether the finished result has
 * aged out. When the order has no location, isGoodEnough defers to the base rule. Otherwise it
 * accepts a fix whose time is acceptable if its distance to the order is known near or far, or if
 * it is precise and near the best fix so far.
 */
package com.mibetro.gps;

import android.location.Location;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.utils.tools.GpsTools;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;

public class SyncLocationNearWOResultProcessor extends BaseGpsResultProcessor {
    private final WorkOrderManager _workOrderManager;
    private final WorkOrder _wo;

    public SyncLocationNearWOResultProcessor(WorkOrderManager workOrderManager, WorkOrder wo) {
        // Both arguments are required, and null is rejected here so isGoodEnough can use them
        // unchecked.
        if (workOrderManager == null) {
            throw new IllegalArgumentException("workOrderManager is null");
        }
        if (wo == null) {
            throw new IllegalArgumentException("wo is null");
        }
        _workOrderManager = workOrderManager;
        _wo = wo;
    }

    @Override
    public boolean isGoodEnough(Location loc) {
        if (!_wo.hasLocation()) {
            return super.isGoodEnough(loc);
        }
        if (!GpsTools.hasAcceptableTime(loc)) {
            return false;
        }
        final WorkOrderManager.CoordinatesToWoDistance coordinatesToWoDistance = 
                _workOrderManager.calcCoordinatesToWoDistance(_wo, loc);
        if (WorkOrderManager.CoordinatesToWoDistance.KnownNear == coordinatesToWoDistance
                || WorkOrderManager.CoordinatesToWoDistance.KnownFar == coordinatesToWoDistance) {
            return true;
        }

        Location bestLocation = getBestLocation();
        return (bestLocation != null && GpsTools.areTwoFixesPreciseAndNear(bestLocation, loc));
    }

    /**
     * An unfinished search is never outdated. With a best fix, staleness follows
     * GpsTools.hasAcceptableTime. With no fix, the result expires once the current local time and
     * the finish time differ by more than 150000 in either direction, because of Math.abs.
     */
    public boolean isOutdated() {
        if (!isFinished()) {
            return false;
        }
        if (getBestLocation() != null) {
            return !GpsTools.hasAcceptableTime(getBestLocation());
        }
        else {
            return Math.abs(CurrentTimeProvider.currentLocalTime() - getFinishTime()) > 150000;
        }
    }
}
