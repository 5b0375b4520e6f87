/*
 * Gets one location fix per request and hands it to a GpsResultProcessor, using the Google Play
 * Services fused provider when it is available and otherwise the platform GPS and network
 * providers. getLocation builds a listener and first feeds it the shared cachedLocation, then
 * starts observing only if that fix did not already end the request. startObserving takes a
 * reference-counted partial wake lock, adds the listener to a static set and arms a main-looper
 * timeout. Each incoming fix goes through processLocation, which updates the listener's best fix
 * and the shared cache; finish reports once, stops updates and releases the lock.
 */
package com.mibetro.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.utils.tools.GpsTools;
import com.mibetro.ui.permissions.Permission;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class GpsLocation {
    private static final String TAG = "GpsLocation";
    public static final int NULL_LOCATION_LIFETIME = 10 * 1000;
    public static final int LOCATION_LIFETIME = 150 * 1000;

    public static final int DEFAULT_WAIT_INTERVAL = 30 * 1000; // 30 seconds
    public static final int LOGOUT_WAIT_INTERVAL = 6 * 1000; // 6 seconds

    /**
     * Listeners that have started observing and not yet finished; each entry holds one acquire of
     * the wake lock. Its monitor also guards creation of _powerLock.
     */
    private static final Set<AbstractGpsListener> _activeListeners = new HashSet<AbstractGpsListener>();
    private static final String POWER_LOCK_NAME = GpsLocation.class.getName();

    /**
     * One lock for every listener's processLocation, because all of them read and write the static
     * cachedLocation.
     */
    private static final Object lockLocationCheck = new Object();

    /**
     * Created lazily by getPowerLock and reference counted, so each acquire in startObserving
     * needs exactly one release in finish.
     */
    private static PowerManager.WakeLock _powerLock = null;
    /**
     * Best valid fix seen by any listener in this process; getLocation uses it to seed each new
     * request.
     */
    private static Location cachedLocation;

    /**
     * Iterates over a copy because each cancel calls finish, which removes the listener from
     * _activeListeners and would break iteration of the live set. finish's own synchronized block
     * re-enters this monitor on the same thread.
     */
    public static void cancelAll() {
        synchronized (_activeListeners) {
            final Set<AbstractGpsListener> activeListenersCopy = new HashSet<AbstractGpsListener>(_activeListeners);
            for (AbstractGpsListener listener : activeListenersCopy) {
                listener.cancel();
            }
        }
    }

    /**
     * Gives provider, accuracy, latitude and longitude separated by spaces, or the text "null" for
     * a null location.
     */
    public static String formatLocation(Location location) {
        if (location == null) {
            return "null";
        }
        return String.format("%s   %s %s  %s", location.getProvider(), location.getAccuracy(),
                location.getLatitude(), location.getLongitude());
    }

    /**
     * Without location permission it returns before creating a listener, so the resultProcessor
     * gets neither callback. waitInterval is in milliseconds, for example DEFAULT_WAIT_INTERVAL.
     */
    public static void getLocation(final Context context, GpsResultProcessor resultProcessor, int waitInterval) {
        final Permission locationPermission = Permission.LOCATION;
        if (!locationPermission.isGranted(context)) {
            Log.w(TAG, "Skipped getting location because Location permission is not granted");
            return;
        }

        final AbstractGpsListener listener;
        if (isGooglePlayServicesAvailable(context)) {
            Log.d(TAG, "Location provider: fused");
            listener = new FusedGpsListener(context, resultProcessor, waitInterval);
        } else {
            Log.d(TAG, "Location provider: native gps/network");
            listener = new GpsListener(context, resultProcessor, waitInterval);
        }
        // If the cached fix is already good enough, processLocation calls finish here and the
        // result is delivered at once. No wake lock was taken and the listener is not in
        // _activeListeners, so finish releases nothing.
        if (GpsTools.isValidFix(cachedLocation)) {
            listener.processLocation(cachedLocation);
        }
        // A seed fix that is valid but not good enough stays as _bestLocation and is reported if
        // the timeout fires first.
        if (!listener.isFinished()) {
            listener.startObserving();
        }
    }

    /**
     * Called only inside the _activeListeners monitor or by code that takes it, so two threads
     * cannot create two locks.
     */
    private static PowerManager.WakeLock getPowerLock(Context context) {
        synchronized (_activeListeners) {
            if (_powerLock == null) {
                PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                _powerLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, POWER_LOCK_NAME);
                _powerLock.setReferenceCounted(true);
            }

            return _powerLock;
        }
    }

    /**
     * The classic best location algorithm
     *
     * @param newLocation   The new GPS fix
     * @param currentLocation The current best fix
     * @return true if we think the new fix is better
     */
    private static boolean isBetterLocation(Location newLocation, Location currentLocation) {
        if (!GpsTools.isValidFix(newLocation)) {
            return false;
        }
        // A new location is always better than no location
        if (currentLocation == null) {
            return true;
        }

        // A valid new fix always replaces a current fix that fails the validity check.
        if (!GpsTools.isValidFix(currentLocation)) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        // Any positive difference counts, in milliseconds of getTime. Fixes passed through
        // handleLocation carry arrival time, so a later arrival is always newer.
        boolean isSignificantlyNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        // Accuracy is a radius in meters, so a larger value is worse. The float difference is
        // truncated to int: 10.6 against 10.2 gives 0, which is neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // More than 200 m worse than the current fix.
        boolean isWayLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentLocation.getProvider());

        // determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isSignificantlyNewer && !isLessAccurate) {
            // Example: current 20 m, new 50 m, one second newer, same provider. The delta is 30,
            // so this branch fails but the next one succeeds. A network fix of 300 m against a GPS
            // fix of 20 m gives a delta of 280 and is rejected.
            return true;
        } else if (isSignificantlyNewer && !isWayLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Only SUCCESS counts. Any other status, such as an update being required, makes getLocation
     * use the native GpsListener.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int code = googleApiAvailability.isGooglePlayServicesAvailable(context);
        Log.d(TAG, "Google Play Services availability status = " + code);
        return code == ConnectionResult.SUCCESS;
    }

    public static boolean isGpsProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isProviderEnabled(manager, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isProviderEnabled(manager, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    public static boolean isProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isProviderEnabled(manager);
    }

    // Check whether two providers are the same
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private static boolean isProviderEnabled(LocationManager locationManager) {
        boolean gpsEnabled = isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER);
        boolean networkEnabled = isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER);
        Log.d(TAG, "is GPS enabled - " + gpsEnabled);
        Log.d(TAG, "is Network enabled - " + networkEnabled);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Any exception from LocationManager is logged and the provider is treated as disabled.
     */
    private static boolean isProviderEnabled(LocationManager locationManager, String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            Log.e(TAG, provider + " is not Permitted");
        }
        return false;
    }

    /**
     * Holds one request's best fix and its finished state. Subclasses register updates in
     * startObservingImpl, call setStartedObserving once updates are registered, and remove them in
     * stopObserving. Every fix they receive goes through handleLocation.
     */
    public static abstract class AbstractGpsListener {

        private final Context _context;
        private final GpsResultProcessor _result;
        private final long _waitInterval;

        private Location _bestLocation = null;
        /**
         * getAndSet in finish lets its body run at most once, even when a good-enough fix and the
         * timeout both call it.
         */
        private final AtomicBoolean _finished = new AtomicBoolean(false);

        /**
         * Tells finish whether stopObserving has anything to remove.
         */
        private boolean _startedObserving = false;

        public AbstractGpsListener(final Context context, final GpsResultProcessor result, final long waitInterval) {
            _context = context;
            _result = result;
            _waitInterval = waitInterval;
        }

        public void cancel() {
            finish();
        }

        /**
         * Delivers exactly one callback: onBestLocation with the best valid fix, or
         * onFailedToGetLocation. The wake lock is released only when this listener was really
         * removed from the set, so a listener that finished before startObserving, or a second
         * finish call, cannot unbalance the reference count.
         */
        public void finish() {
            Log.i(TAG, "Finishing GPS Fix " + GpsTools.isValidFix(_bestLocation));
            if (!_finished.getAndSet(true)) {
                if (GpsTools.isValidFix(_bestLocation)) {
                    _result.onBestLocation(_bestLocation);
                } else {
                    Log.e(TAG, "Best location is invalid: " + _bestLocation);
                    _result.onFailedToGetLocation();
                }

                if (_startedObserving) {
                    stopObserving();
                }

                synchronized (_activeListeners) {
                    if (_activeListeners.remove(this)) {
                        getPowerLock(_context).release();
                    }
                }
            }
        }

        /**
         * Works on a copy with its time replaced by CurrentTimeProvider.currentLocalTime(), so the
         * time comparison in isBetterLocation uses arrival times on one clock.
         */
        public void handleLocation(Location location) {
            // The fix time is replaced with the current local time
            final Location originalLocationWithTime = new Location(location);
            originalLocationWithTime.setTime(CurrentTimeProvider.currentLocalTime());
            Log.d(TAG, "onLocationChanged: original location = " + GpsLocation.formatLocation(location) + " Location time manually set to " + originalLocationWithTime.getTime());
            processLocation(originalLocationWithTime);
        }

        public boolean isFinished() {
            return _finished.get();
        }

        /**
         * Invalid fixes are ignored. The listener's best fix and the shared cache are each updated
         * only when isBetterLocation accepts the new fix. A fix that isGoodEnough accepts becomes
         * the best one even if isBetterLocation rejected it, and ends the request. finish runs
         * while lockLocationCheck is held and then takes the _activeListeners monitor.
         */
        public void processLocation(Location location) {
            if (!GpsTools.isValidFix(location)) {
                return;
            }
            synchronized (lockLocationCheck) {
                if (isBetterLocation(location, _bestLocation)) {
                    _bestLocation = location;
                }
                if (isBetterLocation(location, cachedLocation)) {
                    cachedLocation = location;
                }
                if (_result.isGoodEnough(location)) {
                    _bestLocation = location;
                    finish();
                }
            }
        }

        public void setStartedObserving() {
            _startedObserving = true;
        }

        public abstract void stopObserving();

        /**
         * final to fix the order. The lock is taken and the listener registered before
         * startObservingImpl, because the implementation may call finish at once, and finish
         * releases only listeners found in the set.
         */
        public final void startObserving() {
            synchronized (_activeListeners) {
                getPowerLock(_context).acquire();
                _activeListeners.add(this);
            }

            startObservingImpl();

            // Set up a timed event to cancel finding the location in time
            Message wouldBeCoolIfYouFinished = Message.obtain();
            Handler timeout = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (wouldBeCoolIfYouFinished == msg) {
                        Log.d(TAG, "Get Last Known Location");
                        finish();
                    } else {
                        super.handleMessage(msg);
                    }
                }
            };
            // Armed even if startObservingImpl already finished the listener; the later finish
            // call then does nothing. When it fires, the best fix so far or a failure is reported.
            timeout.sendMessageDelayed(wouldBeCoolIfYouFinished, _waitInterval);
        }

        public abstract void startObservingImpl();
    }

    public static class GpsListener extends AbstractGpsListener implements LocationListener {
        private final LocationManager _locationManager;

        private boolean _useNetwork;
        private boolean _useGps;

        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "Status '" + provider + "' is disabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "Status '" + provider + "' is enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "Status '" + provider + "' changed to " + status
                    + " extras = " + Tools.getBundleInfoForLog(extras));
        }

        public GpsListener(final Context context, final GpsResultProcessor result, final long waitInterval) {
            super(context, result, waitInterval);
            _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public void startObservingImpl() {
            // Providers are checked once, at start. Disabled ones are not requested. A minimum
            // time of 0 and a minimum distance of 0 ask for every update, and callbacks arrive on
            // the main looper.
            _useGps = isProviderEnabled(_locationManager, LocationManager.GPS_PROVIDER);
            _useNetwork = isProviderEnabled(_locationManager, LocationManager.NETWORK_PROVIDER);
            final Looper looper = Looper.getMainLooper();
            Log.i(TAG, "startObserving _useGps = " + _useGps + " _useNetwork = " + _useNetwork);

            if (_useGps) {
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this, looper);
            }
            if (_useNetwork) {
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this, looper);
            }
            // With neither provider enabled, finish reports the cached seed fix if getLocation
            // supplied one, and otherwise a failure.
            if (!_useGps && !_useNetwork) {
                finish();
            } else {
                setStartedObserving();
            }
        }

        @Override
        public void stopObserving() {
            // One call removes the GPS and network registrations together, since both use this
            // listener.
            _locationManager.removeUpdates(this);
        }
    }

    /**
     * Checks the device location settings asynchronously and, only if GPS or network location is
     * usable, requests high-accuracy updates every 1000 ms.
     */
    public static class FusedGpsListener extends AbstractGpsListener {
        private final Context _context;
        private FusedLocationProviderClient _locationClient;
        private LocationCallback _locationCallback;

        private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
        private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
                UPDATE_INTERVAL_IN_MILLISECONDS;

        public FusedGpsListener(final Context context, final GpsResultProcessor result, final long waitInterval) {
            super(context, result, waitInterval);
            _context = context;
            _locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        @Override
        public void startObservingImpl() {
            final LocationRequest locationRequest = LocationRequest.create()
                    .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
                    .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            ArrayList requests = new ArrayList();
            requests.add(locationRequest);

            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                    .addAllLocationRequests(requests)
                    .build();

            // The settings check runs asynchronously; its outcome arrives in onComplete below.
            final Task<LocationSettingsResponse> locationSettingsResponseTask =
                    LocationServices.getSettingsClient(_context).checkLocationSettings(locationSettingsRequest);

            locationSettingsResponseTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    // The timeout may have finished the listener while the check was pending.
                    // Registering updates now would leave them in place, because finish has
                    // already run and will not call stopObserving.
                    if (isFinished()) {
                        return;
                    }
                    try {
                        // A settings failure is rethrown as ApiException and handled in the catch
                        // below.
                        final LocationSettingsResponse locationSettingsResponse = task.getResult(ApiException.class);
                        final LocationSettingsStates states = locationSettingsResponse.getLocationSettingsStates();
                        if (states.isGpsUsable() || states.isNetworkLocationUsable()) {
                            startObservingLocation(locationRequest);
                        } else {
                            finish();
                        }
                    } catch (ApiException e) {
                        Log.d(TAG, "Finishing because current Location Services setting doesn't meet request requirements", e);
                        finish();
                    }
                }
            });
        }

        private void startObservingLocation(LocationRequest locationRequest) {
            _locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    final List<Location> locations = locationResult.getLocations();
                    // Takes the last entry of the batch.
                    final Location nearestLocation = locations.isEmpty() ? null : locations.get(locations.size() - 1);
                    handleLocation(nearestLocation);
                }
            };

            // Either fine or coarse permission is enough to request updates.
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                // permission granted
                _locationClient.requestLocationUpdates(locationRequest, _locationCallback, Looper.getMainLooper());
                // Marked only after registration, so stopObserving never runs with a null
                // _locationCallback.
                setStartedObserving();
            } else {
                Log.d(TAG, "Finishing because both network and gps location permissions are missing");
                finish();
            }
        }

        @Override
        public void stopObserving() {
            _locationClient.removeLocationUpdates(_locationCallback);
        }
    }
}
