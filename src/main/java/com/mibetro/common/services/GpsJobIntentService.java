package com.mibetro.common.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.GpsJob;

public class GpsJobIntentService extends JobIntentService {

    /**
     * Runs one GpsJob with the work intent. The application context must be a MibetroContext.
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        (new GpsJob(intent)).doJob((MibetroContext) this.getApplicationContext());
    }
}
