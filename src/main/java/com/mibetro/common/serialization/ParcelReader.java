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
 * Read side of a parcel. Values carry no tags, so a reader calls the methods in the order the
 * matching ParcelWriter calls were made. Every MibetroParcelable has a private constructor that
 * takes a ParcelReader and reads its fields back from it.
 */
public interface ParcelReader {
    boolean readBool();

    Bundle readBundle();

    byte readByte();

    char readChar();

    <T extends MibetroParcelable> T readMibetroParcelable();

    <KeyT extends Serializable, T extends MibetroParcelable> HashMap<KeyT, T> readMibetroParcelableHashMap();

    double readDouble();

    float readFloat();

    int readInt();

    List<Integer> readIntegerList();

    long readLong();

    Parcel readParcel();

    <T extends Parcelable> T readParcelable();

    <T extends Serializable> T readSerializable();

    <T extends Serializable> List<T> readSerializableList();

    /**
     * Raw, so that callers can assign or cast the result to the Class type they wrote.
     */
    @SuppressWarnings("rawtypes")
    Class readSerializedClassObject();

    SparseBooleanArray readSparseBooleanArray();

    String readString();

    String[] readStringArray();

    ArrayList<String> readStringArrayList();

    <T extends MibetroParcelable> List<T> readTypedList();
}
