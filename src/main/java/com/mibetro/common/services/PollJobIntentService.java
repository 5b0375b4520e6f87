package com.mibetro.common.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.mibetro.MibetroContext;
import com.mibetro.common.services.jobs.PollJob;

public class PollJobIntentService extends JobIntentService {

    /**
     * Runs one PollJob. The application context must be a MibetroContext.
     */
    @Override
    public void onHandleWork(@NonNull Intent intent) {
        (new PollJob()).doJob((MibetroContext) this.getApplicationContext());
    }
}
