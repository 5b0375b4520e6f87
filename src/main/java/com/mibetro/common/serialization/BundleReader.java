/*
 * Declares the read side of a typed key-value store that mirrors Android Bundle getters. It adds
 * reads for MibetroParcelable items, stored class objects and nested bundleable state. Each getter
 * is meant to read a key written by the matching BundleWriter put. Reading a key with a different
 * getter than the one it was written with does not unwrap values stored in wrapper form.
 */
package com.mibetro.common.serialization;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface BundleReader {
    /**
     * The one-argument primitive getters give no way to tell an absent key from a stored zero or
     * false; use the defaultValue overloads for that.
     */
    boolean getBoolean(String key);
    boolean[] getBooleanArray(String key);
    Bundle getBundle(String key);
    byte getByte(String key);
    /**
     * Array and object getters return null for an absent key in MibetroBundle, since they pass
     * straight through to the Bundle.
     */
    byte[] getByteArray(String key);
    char getChar(String key);
    char[] getCharArray(String key);
    CharSequence getCharSequence(String key);

    <T extends MibetroParcelable> T getMibetroParcelable(String key);
    <T extends MibetroParcelable> ArrayList<T> getMibetroParcelableArrayList(String key);

    double getDouble(String key);
    double[] getDoubleArray(String key);
    float getFloat(String key);
    float[] getFloatArray(String key);
    int getInt(String key);
    int[] getIntArray(String key);
    ArrayList<Integer> getIntegerArrayList(String key);
    long getLong(String key);
    long[] getLongArray(String key);

    <T extends Parcelable> T getParcelable(String key);

    <T extends Parcelable> ArrayList<T> getParcelableArrayList(String key);

    <T extends Serializable> T getSerializable(String key);

    <T> Class<T> getSerializedClassObject(String key);

    short getShort(String key);
    short[] getShortArray(String key);

    <T extends Parcelable> SparseArray<T> getSparseParcelableArray(String key);

    String getString(String key);
    String[] getStringArray(String key);
    ArrayList<String> getStringArrayList(String key);

    /**
     * These overloads return the default when the key is absent; getByte boxes its result but
     * never yields null from MibetroBundle.
     */
    boolean getBoolean(String key, boolean defaultValue);
    Byte getByte(String key, byte defaultValue);
    char getChar(String key, char defaultValue);
    double getDouble(String key, double defaultValue);
    float getFloat(String key, float defaultValue);
    int getInt(String key, int defaultValue);
    long getLong(String key, long defaultValue);

    short getShort(String key, short defaultValue);

    /**
     * Fills an object the caller has already created, instead of building one, from the nested
     * state stored under the key. In MibetroBundle, a missing nested bundle leaves the object
     * unchanged.
     */
    void readMibetroBundleableState(String key, MibetroBundleable bundleable);
    <T extends MibetroBundleable> void readListStateFromBundle(String key, List<T> state);
}
