/*
 * Gives two model kinds numeric ids read through getTypeId; there is no reverse lookup.
 */
package com.mibetro.data;

public enum ModelType
{
    EQUIPMENT(8),
    SERVICE_PACKAGE(3);

    private int _typeId;

    private ModelType(int typeId)
    {
        _typeId = typeId;
    }

    public int getTypeId()
    {
        return _typeId;
    }
}
