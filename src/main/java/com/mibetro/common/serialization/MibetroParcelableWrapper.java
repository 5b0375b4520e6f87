package com.mibetro.common.serialization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lets a single MibetroParcelable be stored as a platform Parcelable in a Bundle; MibetroBundle
 * unwraps it in getMibetroParcelable.
 */
public class MibetroParcelableWrapper<T extends MibetroParcelable> implements Parcelable {

    private final T _inner;

    /**
     * flags are ignored; CREATOR calls this overload.
     */
    public MibetroParcelableWrapper(Parcel dest, int flags) {
        this(dest);
    }

    public T getInner() {
        return _inner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWriter parcelWriter = new ParcelAdapter(dest);
        // Must stay symmetric with the private Parcel constructor, which reads the item back with
        // readMibetroParcelable.
        parcelWriter.writeMibetroParcelable(_inner);
    }

    public MibetroParcelableWrapper(T inner) {
        _inner = inner;
    }

    private MibetroParcelableWrapper(Parcel dest) {
        ParcelReader parcelReader = new ParcelAdapter(dest);
        _inner = (T) parcelReader.readMibetroParcelable();
    }

    public static final Creator<MibetroParcelableWrapper> CREATOR = new Creator<MibetroParcelableWrapper>() {
        @Override
        public MibetroParcelableWrapper createFromParcel(Parcel source) {
            return new MibetroParcelableWrapper(source, 0);
        }

        @Override
        public MibetroParcelableWrapper[] newArray(int size) {
            return new MibetroParcelableWrapper[size];
        }
    };
}
