/*
 * Persisted counter row, keyed by sequence id, whose value starts at 0 and counts up.
 */
package com.mibetro.common.jcservice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SequenceNumber {
    public final static String SEQUENCE_ID_FIELD = "sequenceId";
    @DatabaseField(id = true, columnName = SEQUENCE_ID_FIELD)
    private int _sequenceId;
    @DatabaseField
    private int _value;

    public SequenceNumber() {
        // For ORM lite
    }

    public int getSequenceId() {
        return _sequenceId;
    }

    public int getValue() {
        return _value;
    }

    public void incrementValue() {
        // Without this check, ++ would overflow to Integer.MIN_VALUE; the value wraps to 0 instead
        // and so never goes negative.
        if (Integer.MAX_VALUE == _value)
            _value = 0;
        else
            _value ++;
    }

    public SequenceNumber(int sequenceId) {
        _sequenceId = sequenceId;
        _value = 0;
    }
}
