/*
 * Keeps the server time offset as a decimal string in user settings, so the bias that
 * AbstractTimeSynchronizer adds to local time lasts between calls; a missing or empty value means
 * no offset.
 */
package com.mibetro.common.timesync;

import com.mibetro.MibetroContext;
import com.mibetro.common.Tools;

public class TimeSynchronizer extends AbstractTimeSynchronizer {
    public static final String OFFSET_KEY = "time.synch.offset";

    public TimeSynchronizer(MibetroContext context) {
        super(context);
    }

    @Override
    public long getBiasInMillisecs() {
        String offsetStr = _context.getUserSettingsManager().getString(OFFSET_KEY);
        if (Tools.isEmpty(offsetStr)) return 0;

        // A non-numeric stored value throws NumberFormatException.
        return Long.parseLong(offsetStr);
    }

    @Override
    public void setServerTimeOffsetMilliseconds(long offsetMilliseconds) {
        _context.getUserSettingsManager().set(OFFSET_KEY, Long.toString(offsetMilliseconds));
    }
}
