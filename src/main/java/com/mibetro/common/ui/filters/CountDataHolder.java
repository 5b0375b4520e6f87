/*
 * Holds a count together with an interval type. It is parcelled as an int and then the type as a
 * Serializable, and read back in that order. It counts as empty only for type LESS with count 0,
 * which is exactly what createEmpty builds.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class CountDataHolder implements MibetroParcelable {
    private int _count;
    private CountIntervalType _countIntervalType;

    /**
     * Private, so instances come from createEmpty or the parcel constructor, and both set both
     * fields.
     */
    private CountDataHolder() {

    }

    public static CountDataHolder createEmpty() {
        CountDataHolder res = new CountDataHolder();
        res.setCount(0);
        res.setCountIntervalType(CountIntervalType.LESS);
        return res;
    }

    public int getCount() {
        return _count;
    }

    public CountIntervalType getCountIntervalType() {
        return _countIntervalType;
    }

    public boolean isEmpty() {
        // LESS with 5 is not empty, and any other type with 0 is not empty.
        return _countIntervalType == CountIntervalType.LESS && _count == 0;
    }

    public void setCount(int count) {
        _count = count;
    }

    public void setCountIntervalType(CountIntervalType countIntervalType) {
        _countIntervalType = countIntervalType;
    }

    @Override
    public void writeToParcel(ParcelWriter wr) {
        wr.writeInt(_count);
        wr.writeSerializable(_countIntervalType);
    }

    public CountDataHolder(ParcelReader rd) {
        _count = rd.readInt();
        _countIntervalType = (CountIntervalType) rd.readSerializable();
    }
}
