package com.mibetro.common.serialization;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Write side of a parcel; each value is read back with the ParcelReader method of the same type,
 * in the same order.
 */
public interface ParcelWriter {
    void writeBool(boolean value);

    void writeBundle(Bundle bundle);

    void writeByte(byte value);

    void writeChar(char value);

    /**
     * Writes the class name and then the object's own fields; null is allowed.
     */
    void writeMibetroParcelable(MibetroParcelable value);

    <KeyT extends Serializable, T extends MibetroParcelable> void writeMibetroParcelableHashMap(HashMap<KeyT, T> dataMap);

    void writeDouble(double value);

    void writeFloat(float value);

    void writeInt(int value);

    void writeIntegerList(List<Integer> is);

    void writeLong(long value);

    void writeParcel(Parcel anotherParcel);

    void writeParcelable(Parcelable value, int flags);

    void writeSerializable(Serializable value);

    <T extends Serializable> void writeSerializableList(List<T> list);

    <T> void writeSerializedClassObject(Class<T> clazz);

    void writeSparseBooleanArray(SparseBooleanArray value);

    void writeString(String s);

    void writeStringArray(String[] arr);

    void writeStringArrayList(ArrayList<String> list);

    <T extends MibetroParcelable> void writeTypedList(List<T> list);
}
