/*
 * Shows the last stored location fix and lets the user request a new one. Pressing the fix button
 * goes straight to a location-permission check when the GPS provider is enabled. Otherwise it
 * shows a dialog offering either the device's location settings or the same permission-checked
 * request. Once permission is granted, the action starts a location request and a progress task,
 * handing both the same result processor. When the task finishes it refills the screen, which
 * rereads the last location, request data and server fix time from user settings. Both buttons are
 * disabled while progress is shown and re-enabled when it hides.
 */
package com.mibetro.ui.settings;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.Toast;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.AndroidParcelSerializationContainer;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.settings.UserSettingsManager;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.SimpleActivityAction;
import com.mibetro.common.ui.dialogs.DialogButton;
import com.mibetro.common.ui.dialogs.PersistentAlertDialog;
import com.mibetro.common.ui.helpers.ExternalActivityStartHelper;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;
import com.mibetro.gps.BaseGpsResultProcessor;
import com.mibetro.gps.GpsFixMessage;
import com.mibetro.gps.GpsLocation;
import com.mibetro.gps.GpsReason;
import com.mibetro.gps.GpsRequestData;
import com.mibetro.gps.SimpleGpsResultProcessor;
import com.mibetro.ui.permissions.Permission;
import com.mibetro.ui.wo.action.AbstractGpsLocationAsyncTask;

import java.util.List;

public class GpsInfoActivity extends ActivityWithEmptyDataSource {
    private static final String GETTING_GPS_FIX_MESSAGE = "Getting GPS fix...";
    /**
     * Passed as the third argument of GpsLocation.getLocation for every user-requested fix.
     */
    private static final int FIX_INTERVAL = 30000;
    /**
     * Shown in a field whenever its stored value is missing, empty or not reported by the
     * Location.
     */
    private static final String NO_LAST_FIX_MESSAGE = "No data";

    /**
     * Both buttons are toggled together by the progress callbacks at the end of the class.
     */
    private Button _getFixButton;
    private Button _showFixButton;
    /**
     * Each field view is looked up once in createUI and written on every onFillUI call, so
     * createUI must run before any fill.
     */
    private DefaultFieldLayout _statusField;
    private DefaultFieldLayout _longitudeField;
    private DefaultFieldLayout _latitudeField;
    private DefaultFieldLayout _altitudeField;
    private DefaultFieldLayout _fixProviderField;
    private DefaultFieldLayout _fixTimeField;
    private DefaultFieldLayout _fixServerTimeField;
    private DefaultFieldLayout _intervalField;
    private DefaultFieldLayout _speedField;
    private DefaultFieldLayout _headingField;
    private DefaultFieldLayout _reasonField;
    private DefaultFieldLayout _reasonDescriptionField;

    /**
     * Decides whether a fix request goes ahead at once or the settings dialog is shown first.
     */
    private boolean isGpsEnabled() {
        return GpsLocation.isProviderEnabled(this);
    }

    private void showGpsDisabledAlert() {
        showDialog(new GpsSettingsDialog());
    }

    private void showGpsOptions() {
        ExternalActivityStartHelper.showLocationSourceSettings(this);
    }

    /**
     * Fix work starts only after the location permission check passes. The action is a static
     * class, so it keeps no reference to this activity and receives it as onAction's argument
     * instead.
     */
    public void executeGetGpsLocationTask() {
        checkRequestPermissionForAction(Permission.LOCATION, new LocationPermissionAction());
    }

    static public class LocationPermissionAction extends SimpleActivityAction<GpsInfoActivity> {
        @Override
        public void onAction(GpsInfoActivity gpsInfoActivity) {
            // The request is tagged with the user-fix reason. The same processor instance goes to
            // both the location request and the progress task below.
            final SimpleGpsResultProcessor resultProcessor = new SimpleGpsResultProcessor(new GpsRequestData(GpsReason.USER_FIX_REASON), gpsInfoActivity.getContext());
            GpsLocation.getLocation(gpsInfoActivity, resultProcessor, FIX_INTERVAL);

            // Started after the location request; the task shows the "Getting GPS fix..."
            // progress, which disables both buttons until it hides.
            gpsInfoActivity.executeTask(new GpsOnlineFixTask(resultProcessor));
        }
    }

    public static class GpsOnlineFixTask extends AbstractGpsLocationAsyncTask<GpsInfoActivity> {
        public GpsOnlineFixTask(BaseGpsResultProcessor gpsResultProcessor) {
            super(GETTING_GPS_FIX_MESSAGE, gpsResultProcessor);
        }

        @Override
        public void handleResult(final Location location, final GpsInfoActivity gpsInfoActivity) {
            // The screen is refilled from stored settings rather than from this location; the
            // location is only used for the log line and to pick the toast text.
            Log.d(TAG, "Handle GpsOnlineFixTask result. Location = " + GpsLocation.formatLocation(location));

            gpsInfoActivity.onFillUI();
            Toast.makeText(gpsInfoActivity, (location != null) ? "Fix has been taken" : "Failed to get fix", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offered when the GPS provider check fails. The ParcelReader constructor rebuilds the dialog
     * from its parcel.
     */
    static public class GpsSettingsDialog extends PersistentAlertDialog<GpsInfoActivity> {
        public GpsSettingsDialog() {
            super("GPS on device is not enabled! Would you like to enable it?");
        }

        public GpsSettingsDialog(ParcelReader parcelReader) {
            super(parcelReader);
        }

        @Override
        public void createDialogButtons(Context context, List<DialogButton<? super GpsInfoActivity>> result) {
            // Only opens the device's location settings; no fix is requested afterwards, so the
            // user must press the fix button again.
            result.add(new DialogButton<GpsInfoActivity>("Enable GPS") {
                @Override
                public void onClick(GpsInfoActivity gpsInfoActivity) {
                    gpsInfoActivity.showGpsOptions();
                }
            });

            // Goes through the same permission check and fix request as the enabled path, without
            // checking the GPS provider again.
            result.add(new DialogButton<GpsInfoActivity>("Use Network Provider") {
                @Override
                public void onClick(GpsInfoActivity gpsInfoActivity) {
                    gpsInfoActivity.executeGetGpsLocationTask();
                }
            });
        }
    }

    @Override
    public void createUI() {
        setContentView(R.layout.location_info);

        _getFixButton = (Button) findViewById(R.id.get_fix);
        _showFixButton = (Button) findViewById(R.id.show_map);
        _statusField = (DefaultFieldLayout) findViewById(R.id.status);
        _longitudeField = (DefaultFieldLayout) findViewById(R.id.longitude);
        _latitudeField = (DefaultFieldLayout) findViewById(R.id.latitude);
        _altitudeField = (DefaultFieldLayout) findViewById(R.id.altitude);
        _fixProviderField = (DefaultFieldLayout) findViewById(R.id.fix_provider);
        _fixTimeField = (DefaultFieldLayout) findViewById(R.id.fix_time);
        _fixServerTimeField = (DefaultFieldLayout) findViewById(R.id.fix_server_time);
        _intervalField = (DefaultFieldLayout) findViewById(R.id.interval);
        _speedField = (DefaultFieldLayout) findViewById(R.id.speed);
        _headingField = (DefaultFieldLayout) findViewById(R.id.heading);
        _reasonField = (DefaultFieldLayout) findViewById(R.id.reason_id);
        _reasonDescriptionField = (DefaultFieldLayout) findViewById(R.id.reason_description);

        // SafeClickListener wraps the click; a disabled GPS provider routes through the dialog
        // instead of requesting directly.
        _getFixButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                if (!isGpsEnabled()) {
                    showGpsDisabledAlert();
                } else {
                    executeGetGpsLocationTask();
                }
            }
        });
    }

    @Override
    public void onFillUI() {
        super.onFillUI();

        final UserSettingsManager userSettingsManager = getContext().getUserSettingsManager();
        // The last location is stored wrapped in a parcel container under "Location". A missing
        // entry leaves lastLocation null, and every location-based field then shows the
        // placeholder.
        final AndroidParcelSerializationContainer containerWithLocation = (AndroidParcelSerializationContainer) userSettingsManager.getSerializable("Location");
        final Location lastLocation = (containerWithLocation == null) ? null : (Location) containerWithLocation.getData();
        final GpsRequestData lastRequestData = (GpsRequestData) userSettingsManager.getSerializable("Request data");
        // The status field gets this fixed text on every fill, whatever the stored data holds.
        final String sleepingValue = "Sleeping between fixes";
        _statusField.setValue(sleepingValue);
        _longitudeField.setValue(lastLocation == null ? NO_LAST_FIX_MESSAGE : Double.toString(lastLocation.getLongitude()));
        _latitudeField.setValue(lastLocation == null ? NO_LAST_FIX_MESSAGE : Double.toString(lastLocation.getLatitude()));
        // Altitude, like speed and provider below, also needs the Location to report a value;
        // otherwise the placeholder is used.
        _altitudeField.setValue((lastLocation == null || !lastLocation.hasAltitude()) ? NO_LAST_FIX_MESSAGE : Double.toString(lastLocation.getAltitude()));
        _fixProviderField.setValue((lastLocation == null || Tools.isEmpty(lastLocation.getProvider())) ? NO_LAST_FIX_MESSAGE : lastLocation.getProvider());
        _fixTimeField.setValue(lastLocation == null ? NO_LAST_FIX_MESSAGE : DateTools.formatDateTime(lastLocation.getTime()));

        final String fixServerTimeString = userSettingsManager.getString("LastFixServerTime");
        _fixServerTimeField.setValue((fixServerTimeString == null) ? NO_LAST_FIX_MESSAGE : fixServerTimeString);
        // Integer division truncates: a fix interval of 90000 ms gives 90000 / 60000 = 1 minute.
        final long intervalInMinutes = getContext().getStaticData().getWorkFlowSettings().getFixIntervalInMillis() / DateUtils.MINUTE_IN_MILLIS;

        _intervalField.setValue(Long.toString(intervalInMinutes) + " minutes");
        _speedField.setValue((lastLocation == null || !lastLocation.hasSpeed()) ? NO_LAST_FIX_MESSAGE : Float.toString(lastLocation.getSpeed()));
        // Heading is only shown once the device moves faster than 3 mph
        final boolean showHeading = lastLocation != null
                && lastLocation.hasBearing()
                && GpsFixMessage.getSpeedAsMilesPerHour(lastLocation.getSpeed()) > 3.0F;
        // showHeading is true only when lastLocation is non-null, so getBearing is never read from
        // a null location.
        _headingField.setValue((!showHeading) ? NO_LAST_FIX_MESSAGE : Float.toString(lastLocation.getBearing()));
        // The description below repeats the reason code, so both fields show the same text, or
        // both show the placeholder.
        _reasonField.setValue(lastRequestData == null || Tools.isEmpty(lastRequestData.getReasonCode()) ? NO_LAST_FIX_MESSAGE : lastRequestData.getReasonCode());
        final String description = (lastRequestData == null || Tools.isEmpty(lastRequestData.getReasonCode())) ? NO_LAST_FIX_MESSAGE : lastRequestData.getReasonCode();
        _reasonDescriptionField.setValue(lastRequestData == null || Tools.isEmpty(description) ? NO_LAST_FIX_MESSAGE : description);

        // The listener captures this fill's lastLocation, so the map shows the fix on screen when
        // pressed; each refill replaces the listener.
        _showFixButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                if (lastLocation != null) {
                    ExternalActivityStartHelper.showCoordinatesOnMap(GpsInfoActivity.this, "Last Fix", lastLocation.getLatitude(), lastLocation.getLongitude());
                } else {
                    warning("There is no last Fix data to show!");
                }
            }
        });
    }

    @Override
    public void onHideProgress() {
        super.onHideProgress();
        // Restores both buttons once the fix task's progress hides.
        _getFixButton.setEnabled(true);
        _showFixButton.setEnabled(true);
    }

    @Override
    public void onShowOrUpdateProgress() {
        super.onShowOrUpdateProgress();
        // Disables both buttons while a task runs, so neither a second fix request nor a map
        // launch can start meanwhile.
        _getFixButton.setEnabled(false);
        _showFixButton.setEnabled(false);
    }
}
