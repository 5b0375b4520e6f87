/*
 * Sends each location fix it processes, together with the request data given at construction, to
 * GpsJob.sendGpsMessage. The rest of the search handling comes from BaseGpsResultProcessor.
 */
package com.mibetro.gps;

import android.location.Location;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.GpsJob;

public class SimpleGpsResultProcessor extends BaseGpsResultProcessor {
    private static final String TAG = BaseGpsResultProcessor.class.getSimpleName();
    private final MibetroContext context;
    private final GpsRequestData requestData;

    public SimpleGpsResultProcessor(final GpsRequestData requestData, final MibetroContext context) {
        this.requestData = requestData;
        this.context = context;
    }

    @Override
    public void processLocation(Location gpsResult) {
        GpsJob.sendGpsMessage(context, requestData, gpsResult);
    }

}
