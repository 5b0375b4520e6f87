package com.mibetro.common.utils.tools;

import android.location.Location;
import android.location.LocationManager;

import com.mibetro.common.CurrentTimeProvider;

/**
 * Static checks on Android Location fixes. Distances are in miles, and accuracy is in meters.
 */
public class GpsTools {

    private static final String TAG = "GpsTools";

    /**
     * Fixes more distant than MAX_SAME_LOCATION_DISTANCE_MILES are NOT considered as same
     */
    private static final double MAX_SAME_LOCATION_DISTANCE_MILES = 0.1;

    /**
     * Fixes with accuracy greater than ACCEPTABLE_ACCURACY_METERS considered as unacceptable
     */
    private static final float ACCEPTABLE_ACCURACY_METERS = 100f;

    private GpsTools() {
    }

    /**
     * Returns if two provided fixes are precise AND near each other
     *
     * @param fix        first fix
     * @param otherFix   second fix
     * @return true if Fixes are not far from each other (MAX_SAME_LOCATION_DISTANCE_MILES)
     *         AND both are reasonably accurate (see isReasonablyAccurateFix)
     */
    public static boolean areTwoFixesPreciseAndNear(Location fix, Location otherFix) {
        // Null fixes throw here, whereas isValidFix returns false for null.
        if (fix == null) {
            throw new IllegalArgumentException("location is null");
        }
        if (otherFix == null) {
            throw new IllegalArgumentException("other is null");
        }
        if (!isReasonablyAccurateFix(fix)) {
            return false;
        }
        if (!isReasonablyAccurateFix(otherFix)) {
            return false;
        }
        final double distance = calcDistance(fix, otherFix);
        // The ">= 0" makes two fixes at identical coordinates count as near.
        return distance < MAX_SAME_LOCATION_DISTANCE_MILES && distance >= 0;
    }

    /*
    *   calculating the distance in miles between locations
    *   using the haversine formula.
    */
    public static double calcDistance(final Location locationA, final Location locationB) {
        if (locationA == null) {
            throw new IllegalArgumentException("location is null");
        }
        if (locationB == null) {
            throw new IllegalArgumentException("other is null");
        }
        // The haversine result is 2R times asin, so r is the Earth's diameter in miles. For
        // example, 0.001 degree of latitude apart gives 7912 * asin(8.73e-6), about 0.069 miles.
        final double r = 7912.0;
        // This is pi / 180.
        final double degreesToRad = 0.0174532925;
        final double val1 = Math.pow(Math.sin((locationA.getLatitude() - locationB.getLatitude()) * degreesToRad / 2), 2);
        final double val2 = Math.cos((locationA.getLatitude()) * degreesToRad) * Math.cos((locationB.getLatitude()) * degreesToRad);
        final double val3 = Math.pow(Math.sin((locationA.getLongitude() - locationB.getLongitude()) * degreesToRad  / 2), 2);
        final double res = r * (Math.asin(Math.sqrt(val1 + val2 * val3)));
        if (res < 0) {
            return 0;
        }
        return res;
    }

    /*
    *    Returns if the timestamp of fix is RECENT enough (within 150 seconds of the current local time)
    */
    public static boolean hasAcceptableTime(Location location) {
        // The value is absolute, so a timestamp up to 150000 ms (150 s) ahead of the local clock
        // also passes.
        return Math.abs(CurrentTimeProvider.currentLocalTime() - location.getTime()) <= 150000L;
    }

    /*
    * Returns if fix is good enough
    */
    public static boolean isAccurateFix(final Location location) {
        // The limit is strict, so an accuracy of exactly 100 m fails.
        return location.hasAccuracy() && location.getAccuracy() < ACCEPTABLE_ACCURACY_METERS;
    }

    /*
        Returns if fix OF GPS KIND ("full fix") otherwise of tower ("tower fix")
     */
    public static boolean isFullFix(final Location location) {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    /*
        Returns if fix is good enough
        Note: it is LESS STRICT THAN {@link #isAccurateFix(Location) }
     */
    public static boolean isReasonablyAccurateFix(final Location location) {
        if (!location.hasAccuracy()) {
             return false;
        }
        // A GPS fix passes with any reported accuracy. Other fixes need less than 200 m.
        return isFullFix(location) || location.getAccuracy() < ACCEPTABLE_ACCURACY_METERS * 2;
    }

    /*
        Returns if fix from network TOWER ("tower fix") otherwise of gps kind ("full fix")
     */
    public static boolean isTowerFix(final Location location) {
        // A fix from any other provider is neither a tower fix nor a full fix.
        return LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }

    /*
    *   Checks basic fix characteristics such as accuracy, time etc
    *   Returns true if basic detected errors not found
    */
    public static boolean isValidFix(Location location) {
        if (null == location) {
            return false;
        }

        if (!hasAcceptableTime(location)) {
            return false;
        }

        // Only the presence of an accuracy value is checked here, not its size.
        if (!location.hasAccuracy()) {
            return false;
        }

        return true;
    }

}
