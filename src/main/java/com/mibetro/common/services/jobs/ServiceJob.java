package com.mibetro.common.services.jobs;

import com.mibetro.MibetroContext;

/**
 * Abstract service job.<br><br>
 * Similar as {@link Runnable} but runs service job.
 *
 */
public interface ServiceJob {

    /**
     * does job.
     */
    void doJob(final MibetroContext context);
}
