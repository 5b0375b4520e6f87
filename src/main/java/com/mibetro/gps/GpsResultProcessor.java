/*
 * Callbacks a location search uses to judge each fix and report its outcome.
 */
package com.mibetro.gps;

import android.location.Location;

public interface GpsResultProcessor {
    boolean isGoodEnough(Location loc);

    void onBestLocation(Location best);

    void onFailedToGetLocation();
}
