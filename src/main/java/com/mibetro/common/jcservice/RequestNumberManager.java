/*
 * Reads and advances a persisted counter for one RequestsSequence, stored as a SequenceNumber row
 * keyed by the sequence id. getSequenceNumber returns the stored row, or a new row with value 0
 * that it does not save. incrementSequenceNumber adds one and writes the row back with
 * createOrUpdate, so the first increment creates the row with value 1.
 */
package com.mibetro.common.jcservice;

import com.mibetro.MibetroContext;
import com.mibetro.common.persistence.QueryBuilder;

public class RequestNumberManager {
    private final int _sequenceId;
    private final MibetroContext _context;

    public RequestNumberManager(RequestsSequence sequence, MibetroContext context) {
        _sequenceId = sequence.getSequenceId();
        _context = context;
    }

    public SequenceNumber getSequenceNumber() {
        QueryBuilder<SequenceNumber, ?> builder = _context.getDBHelper().queryBuilder(SequenceNumber.class);
        builder.where().eq(SequenceNumber.SEQUENCE_ID_FIELD, _sequenceId);
        SequenceNumber number = builder.queryForFirst();
        if (number == null)
            number = new SequenceNumber(_sequenceId);
        return number;
    }

    public SequenceNumber incrementSequenceNumber() {
        SequenceNumber sequenceNumber = getSequenceNumber();
        sequenceNumber.incrementValue();
        _context.getDBHelper().getDaoWrapper(SequenceNumber.class).createOrUpdate(sequenceNumber);
        return sequenceNumber;
    }
}
