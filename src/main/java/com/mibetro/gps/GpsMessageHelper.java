/*
 * Writes one fix into an XmlRequest as attributes: longitude and latitude, speed in miles per
 * hour, heading when moving, and a one-letter fix method. The caller chooses a prefix for the
 * speed, heading and method attribute names.
 */
package com.mibetro.gps;

import android.location.Location;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.utils.tools.GpsTools;

public class GpsMessageHelper {
    private static final int METERS_IN_KM = 1000;
    private static final int SECONDS_IN_HOUR = 3600;
    private static final float MIN_SPEED_FOR_HEADING_IN_MILES_PER_HOUR = 3f;

    /**
     * The bearing is written only above 3 mph.
     */
    private static void addHeading(XmlRequest request, String headingNameAttr, Location location) {
        if (getSpeedAsMilesPerHour(location) > MIN_SPEED_FOR_HEADING_IN_MILES_PER_HOUR) {
            request.attribute(headingNameAttr, location.getBearing());
        }
    }

    public static void addLocationAttrs(XmlRequest request, Location location) {
        addLocationAttrs(request, location, "");
    }

    /**
     * "F" for a full fix, "T" for a tower fix, and "U" when GpsTools reports neither.
     */
    private static void addMethod(XmlRequest request, String methodNameAttr, Location location) {
        String method = "U";
        if (GpsTools.isFullFix(location)) {
            method = "F";
        } else if (GpsTools.isTowerFix(location)) {
            method = "T";
        }
        request.attribute(methodNameAttr, method);
    }

    private static void addSpeed(XmlRequest request, String speedNameAttr, Location location) {
        final float speed = getSpeedAsMilesPerHour(location);
        request.attribute(speedNameAttr, speed);
    }

    /**
     * Converts meters per second using 1.6 km per mile: 10 m/s × 3600 / 1600 = 22.5 mph.
     */
    public static float getSpeedAsMilesPerHour(Location location) {
        return location.getSpeed() * SECONDS_IN_HOUR / (METERS_IN_KM * 1.6f);
    }

    /**
     * "ln" and "lt" never get the prefix. With prefix "" the other names are "s", "h" and "m".
     * Speed is written only when the fix has a speed, and heading only when it also has a bearing.
     */
    public static void addLocationAttrs(XmlRequest request, Location location, String prefix) {
        request.attribute("ln", location.getLongitude());
        request.attribute("lt", location.getLatitude());
        if (location.hasSpeed()) {
            addSpeed(request, prefix + "s", location);
            if (location.hasBearing()) {
                addHeading(request, prefix + "h", location);
            }
        }
        addMethod(request, prefix + "m", location);
    }
}
