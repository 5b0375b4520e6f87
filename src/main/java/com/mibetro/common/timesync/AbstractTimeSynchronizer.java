package com.mibetro.common.timesync;

import com.mibetro.MibetroContext;
import com.mibetro.common.CurrentTimeProvider;

public abstract class AbstractTimeSynchronizer {
    protected final MibetroContext _context;

    public AbstractTimeSynchronizer(MibetroContext context) {
        _context = context;
    }

    /**
     * Converts local time directly to server time using current bias
     * @param local local time in millisecond
     * @return server time in millisecond
     */
    public long convertToServerTime(long local) {
        // A positive bias means the server is ahead. For example, local 1000 with a bias of 250
        // gives 1250.
        return (getBiasInMillisecs() + local);
    }

    /**
     * Server time is the local clock plus the bias stored by the subclass.
     */
    public long currentServerTime() {
        long l = CurrentTimeProvider.currentLocalTime();
        return convertToServerTime(l);
    }

    public abstract long getBiasInMillisecs();

    public abstract void setServerTimeOffsetMilliseconds(long diffMilliseconds);
}
