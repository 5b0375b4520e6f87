/*
 * Connects BaseParcelableListWrapper's element hooks to the single-item parcel calls, so the size
 * and null handling come from the base class.
 */
package com.mibetro.common.serialization;

import java.util.List;

/**
 * Elements use the same writeMibetroParcelable and readMibetroParcelable format as the single-item
 * wrapper.
 */
public class MibetroParcelableListWrapper<T extends MibetroParcelable> extends BaseParcelableListWrapper<T> {


    @Override
    public T readElem(ParcelReader reader) {
        return (T) reader.readMibetroParcelable();
    }

    @Override
    public void writeElem(ParcelWriter writer, T item) {
        writer.writeMibetroParcelable(item);
    }

    public MibetroParcelableListWrapper(List<T> inner) {
        super(inner);
    }

    /**
     * The reading path; it rebuilds the list through the base class's readList.
     */
    private MibetroParcelableListWrapper(ParcelReader reader) {
        super(reader);
    }
}
