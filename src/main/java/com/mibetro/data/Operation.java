/*
 * Maps each data operation to the one-character code returned by getServerCode, e.g. UPDATE to
 * 'm'.
 */
package com.mibetro.data;

public enum Operation
{
    INSERT('i'),
    UPDATE('m'),
    DELETE('d'),
    REPLACE ('r');

    private final char _operation;

    private Operation(char operationCode)
    {
        _operation = operationCode;
    }

    public char getServerCode()
    {
        return _operation;
    }
}
