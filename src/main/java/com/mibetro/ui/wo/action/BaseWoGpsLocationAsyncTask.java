/*
 * Ties the GPS wait to a WOActionWithGpsCheck. When a location is delivered, handleResult asks the
 * subclass to judge it through getLocationCheckResult and passes that verdict, together with the
 * raw location, to the action's performAction.
 */
package com.mibetro.ui.wo.action;

import android.location.Location;

import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.gps.BaseGpsResultProcessor;

public abstract class BaseWoGpsLocationAsyncTask extends AbstractGpsLocationAsyncTask<BaseActivity> {
    private final WOActionWithGpsCheck _woAction;

    public BaseWoGpsLocationAsyncTask(String name, BaseGpsResultProcessor result, WOActionWithGpsCheck woAction) {
        super(name, result);
        _woAction = woAction;
    }

    public final void handleResult(Location location, BaseActivity activity) {
        _woAction.performAction(activity, getLocationCheckResult(location), location);
    }

    public abstract WOActionGpsCheckResult getLocationCheckResult(Location location);
}
