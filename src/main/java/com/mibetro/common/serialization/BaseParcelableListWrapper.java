/*
 * Base for list wrappers sent through a parcel. writeToParcel writes the size, or -1 for a null
 * list, and then each element through the subclass's writeElem. The reader constructor reverses
 * this with readElem, so each subclass must keep those two methods symmetric.
 */
package com.mibetro.common.serialization;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseParcelableListWrapper<T> implements MibetroParcelable {

    private List<T> _inner;

    private List<T> readList(ParcelReader reader) {
        int size = reader.readInt();
        // -1 marks a list that was null when written; a size of 0 gives an empty list, so null and
        // empty survive the round trip as different values.
        if (size == -1) {
            return null;
        }
        ArrayList<T> list = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            list.add(readElem(reader));
        }
        return list;
    }

    public abstract T readElem(ParcelReader reader);

    public List<T> getInner() {
        return _inner;
    }

    @Override
    public final void writeToParcel(ParcelWriter writer) {
        if (_inner == null) {
            writer.writeInt(-1);
            return;
        }
        writer.writeInt(_inner.size());
        for (T item : _inner) {
            writeElem(writer, item);
        }
    }

    public abstract void writeElem(ParcelWriter writer, T item);


    public BaseParcelableListWrapper(List<T> inner) {
        _inner = inner;
    }

    public BaseParcelableListWrapper(ParcelReader reader)
    {
        _inner = readList(reader);
    }
}
