/*
 * Carries an ArrayList of MibetroParcelable items through a platform Parcel. writeToParcel writes
 * the size, or -1 for null, and then each item through ParcelAdapter. CREATOR rebuilds the wrapper
 * through the (Parcel, int) constructor, which delegates to the private Parcel constructor and
 * readList.
 */
package com.mibetro.common.serialization;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable form of an ArrayList of MibetroParcelable items, so the whole list can be stored as
 * one Bundle entry.
 */
public class MibetroParcelableArrayListWrapper<T extends MibetroParcelable> implements Parcelable {

    private final ArrayList<T> _inner;

    /**
     * Used by CREATOR; it delegates to the private constructor that reads the list.
     */
    public MibetroParcelableArrayListWrapper(Parcel dest, int flags) {
        this(dest);
    }

    private static <T extends MibetroParcelable> ArrayList<T> readList(ParcelReader reader) {
        int size = reader.readInt();
        // -1 gives back a null list and 0 an empty one, matching the null check in writeToParcel.
        if (size == -1) {
            return null;
        }
        ArrayList<T> list = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            // The cast is unchecked, so an item of the wrong type fails only when the caller uses
            // it as T.
            list.add((T) reader.readMibetroParcelable());
        }
        return list;
    }

    public ArrayList<T> getInner() {
        return _inner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the size (or -1), then each item through writeMibetroParcelable; readList must
        // mirror it exactly.
        ParcelWriter writer = new ParcelAdapter(dest);
        if (_inner == null) {
            writer.writeInt(-1);
            return;
        }
        writer.writeInt(_inner.size());
        for (T item : _inner) {
            writer.writeMibetroParcelable(item);
        }
    }

    public MibetroParcelableArrayListWrapper(ArrayList<T> inner) {
        _inner = inner;
    }

    private MibetroParcelableArrayListWrapper(Parcel dest)
    {
        // The adapter reads from the same Parcel, so reading continues at its current position.
        _inner = readList(new ParcelAdapter(dest));
    }

    /**
     * Android unmarshals a Parcelable through this public static CREATOR field, which is why it
     * must keep this name.
     */
    public static final Creator<MibetroParcelableArrayListWrapper> CREATOR = new Creator<MibetroParcelableArrayListWrapper>() {
        @Override
        public MibetroParcelableArrayListWrapper createFromParcel(Parcel source) {
            return new MibetroParcelableArrayListWrapper(source, 0);
        }

        @Override
        public MibetroParcelableArrayListWrapper[] newArray(int size) {
            return new MibetroParcelableArrayListWrapper[size];
        }
    };
}
