/*
 * Names the counters that RequestNumberManager keeps. Each has a distinct id, used as the
 * SequenceNumber key, and a flag telling whether its number may advance only after a response
 * arrives.
 */
package com.mibetro.common.jcservice;

public enum RequestsSequence {
    NoSequence(Integer.MIN_VALUE, true),
    OfflineQueue(0, true),
    PollService(1, true),
    OnlineMessages(2, false);

    private final int _sequenceId;
    private final boolean _incrementOnlyAfterResponse;

    private RequestsSequence(int sequenceId, boolean incrementOnlyAfterResponse) {
        _sequenceId = sequenceId;
        _incrementOnlyAfterResponse = incrementOnlyAfterResponse;
    }

    public int getSequenceId() {
        return _sequenceId;
    }

    public boolean isIncrementOnlyAfterResponse() {
        return _incrementOnlyAfterResponse;
    }
}
