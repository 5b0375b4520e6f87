/*
 * Runs a work-order action after deciding whether a location fix is needed and, if so, making sure
 * location permission is handled first. The public doActionWithGpsCheck either runs the action
 * straight away or hands the activity a DoWoActionWithGpsCheck for the location permission check.
 * That wrapper's grant action calls back into the activity's own helper through
 * doActionWithGpsCheckImpl. doActionWithGpsCheckImpl starts a location fetch when the cached
 * processor is missing or outdated, then picks between validating the location, getting the
 * location, or server-side validation. The _locationResult field is the shared cache between
 * startGettingLocation and doActionWithGpsCheckImpl.
 */
package com.mibetro.ui.wo.action;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.helpers.ExternalActivityStartHelper;
import com.mibetro.gps.GpsLocation;
import com.mibetro.gps.SyncLocationNearWOResultProcessor;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.wo.WorkOrder;

public class WoActionWithGpsCheckHelper {
    private static String TAG = WoActionWithGpsCheckHelper.class.getName();
    /**
     * Cached location processor, replaced only in startGettingLocation and only when it is null or
     * reports itself outdated, so a fresh fix is reused across several actions.
     */
    private SyncLocationNearWOResultProcessor _locationResult;
    private final MibetroContext _context;

    public WoActionWithGpsCheckHelper(MibetroContext context) {
        _context = context;
    }

    /**
     * If location is needed and the cache is stale, a new fetch starts and its processor is passed
     * on, possibly before a fix arrives. Without location permission startGettingLocation returns
     * early, so the null or outdated processor is passed unchanged.
     */
    private void doActionWithGpsCheckImpl(BaseActivity activity, WOActionWithGpsCheck action, WorkOrder wo) {
        SyncLocationNearWOResultProcessor locResult = null;
        if (isWoRequiresLocationForAction(_context, wo, action.isPrimaryAction())) {
            if (_locationResult == null || _locationResult.isOutdated()) {
                Log.i(TAG, "Location getter is null or outdated at doActionWithGpsCheck " + _locationResult);
                startGettingLocation(wo, action.isPrimaryAction());
            }
            locResult = _locationResult;
        }
        doActionWithGpsCheck(activity, wo, locResult, action);
    }

    /**
     * Location is needed when the global sync-GPS setting is on, or for a primary action on a work
     * order that needs location verification. Example: sync off, primary true, verification needed
     * gives true; the same with primary false gives false.
     */
    private static boolean isWoRequiresLocationForAction(
        MibetroContext context, WorkOrder wo, boolean primaryAction ) {
        return context.getStaticData().getWorkFlowSettings().isSyncGps() ||
            (primaryAction && wo.isLocationVerificationNeeded());
    }

    /**
     * The activity must also be a GpsCheckHelperActivity, because the grant action later calls its
     * getGpsCheckHelper and getWorkOrder.
     */
    public <ActivityT extends BaseActivity & GpsCheckHelperActivity>
    void doActionWithGpsCheck(ActivityT a, WOActionWithGpsCheck action, WorkOrder wo) {
        if (isWoRequiresLocationForAction(_context, wo, action.isPrimaryAction())) {
            // The work order passed here is not stored in the wrapper; the grant action reads it
            // again from the activity when it runs.
            a.checkRequestPermissionForAction(
                Permission.LOCATION, new DoWoActionWithGpsCheck(new LocationPermissionGrantAction(action),
                    new LocationPermissionDenyAction(new LocationSettingsDialogAction())));
        }
        else {
            doActionWithGpsCheckImpl(a, action, wo);
        }
    }

    /**
     * Guards run in order: permission, then whether this action needs location, then cache
     * freshness, so a valid cached processor is never replaced.
     */
    public void startGettingLocation(WorkOrder wo, boolean primaryAction) {
        if (!Permission.LOCATION.isGranted(_context.getAndroidContext())) {
            Log.w(TAG, "Skipped startGettingLocation() because Location permission is not granted");
            return;
        }

        if (!isWoRequiresLocationForAction(_context, wo, primaryAction)) return;
        if (_locationResult == null || _locationResult.isOutdated()) {
            _locationResult = new SyncLocationNearWOResultProcessor(_context.getWorkOrderManager(), wo);
            // The processor receives the location result; the fetch waits up to the default
            // interval.
            GpsLocation.getLocation(_context.getAndroidContext(), _locationResult, GpsLocation.DEFAULT_WAIT_INTERVAL);
        }
    }

    /**
     * Location verification takes priority over sync GPS; when neither applies the action runs at
     * once with SERVER_SIDE_VALIDATION and no location.
     */
    private static void doActionWithGpsCheck(BaseActivity a, WorkOrder wo, SyncLocationNearWOResultProcessor loc,
                               WOActionWithGpsCheck action) {
        MibetroContext context = a.getContext();
        if (action.isPrimaryAction() && wo.isLocationVerificationNeeded()) {
            a.executeTask(new ValidateLocationAsyncTask(loc, wo, action));
        }
        else {
            if (context.getStaticData().getWorkFlowSettings().isSyncGps()) {
                a.executeTask(new GetLocationAsyncTask(loc, action));
            }
            else {
                action.performAction(a, WOActionGpsCheckResult.SERVER_SIDE_VALIDATION, null);
            }
        }
    }

    /**
     * Opens the system location source settings screen for the given activity.
     */
    public static class LocationSettingsDialogAction<ActivityT extends BaseActivity> extends
        SimpleActivityAction<ActivityT> {
        @Override
        public void onAction(ActivityT activity) {
            ExternalActivityStartHelper.showLocationSourceSettings(activity);
        }

    }

     /**
      * Stores only the action, so it can be written to and read back from a parcel; the work order
      * is taken from the activity at run time.
      */
     public static class LocationPermissionGrantAction<ActivityT extends BaseActivity & GpsCheckHelperActivity> extends
        SimpleActivityAction<ActivityT> {

        private final WOActionWithGpsCheck _action;

        public LocationPermissionGrantAction(WOActionWithGpsCheck action) {
            _action = action;
        }

        public LocationPermissionGrantAction(ParcelReader reader) {
            super(reader);
            _action = (WOActionWithGpsCheck) reader.readMibetroParcelable();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_action);
        }

        @Override
        public void onAction(ActivityT activity) {
            // Goes through the activity's own helper so that helper's cached _locationResult is
            // used and updated.
            activity.getGpsCheckHelper().doActionWithGpsCheckImpl(activity, _action,
                                                                  activity.getWorkOrder());
        }
    }

    /**
     * Wraps a settings action and shows it in an OK/Cancel dialog with an empty message.
     */
    public static class LocationPermissionDenyAction<ActivityT extends BaseActivity> extends
        SimpleActivityAction<ActivityT> {

        private final LocationSettingsDialogAction _action;

        public LocationPermissionDenyAction(LocationSettingsDialogAction action) {
            _action = action;
        }

        public LocationPermissionDenyAction(ParcelReader reader) {
            super(reader);
            _action = (LocationSettingsDialogAction)reader.readMibetroParcelable();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_action);
        }

        @Override
        public void onAction(ActivityT activity) {
            activity.showOkCancelDialog("", _action);
        }
    }

    /**
     * Bundles the grant and deny actions. Parcel read order (grant, then deny) must match the
     * order in writeToParcel.
     */
    public static class DoWoActionWithGpsCheck<ActivityT extends BaseActivity & GpsCheckHelperActivity> extends
        SimpleActivityAction<ActivityT> {

        private final LocationPermissionGrantAction _grantAction;
        private final LocationPermissionDenyAction _denyAction;

        public DoWoActionWithGpsCheck(LocationPermissionGrantAction grantAction, LocationPermissionDenyAction denyAction) {
            _grantAction = grantAction;
            _denyAction = denyAction;
        }

        public DoWoActionWithGpsCheck(ParcelReader reader) {
            super(reader);
            _grantAction = (LocationPermissionGrantAction)reader.readMibetroParcelable();
            _denyAction = (LocationPermissionDenyAction)reader.readMibetroParcelable();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_grantAction);
            writer.writeMibetroParcelable(_denyAction);
        }

        @Override
        public void onAction(ActivityT activity) {
            // Only the grant action is run here; the deny action is carried along but not invoked
            // by this class.
            _grantAction.onAction(activity);
        }
    }
}
