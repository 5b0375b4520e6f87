package com.mibetro.common.serialization;

import java.io.Serializable;
import java.util.List;

/**
 * Carries a list of Serializable elements through a parcel as one MibetroParcelable; each element
 * uses Java serialization.
 */
public class SerializableListWrapper<T extends Serializable> extends BaseParcelableListWrapper<T> {
    @SuppressWarnings("unused")
    // reflection!
    private SerializableListWrapper(ParcelReader reader) {
        super(reader);
    }

    public SerializableListWrapper(List<T> innerList) {
        super(innerList);
    }

    @Override
    public T readElem(ParcelReader reader) {
        return reader.readSerializable();
    }

    @Override
    public void writeElem(ParcelWriter writer, T elem) {
        writer.writeSerializable(elem);
    }

}
