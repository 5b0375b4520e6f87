/*
 * Declares the write side of the same key-value store; each put pairs with the BundleReader getter
 * for that type. MibetroParcelable values and lists are stored in wrapper form, class objects as
 * names, and MibetroBundleable objects as nested bundles of their own state. A later put under the
 * same key replaces the earlier value, as with a Bundle.
 */
package com.mibetro.common.serialization;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface BundleWriter {
    void putBoolean(String key, boolean value);

    void putBooleanArray(String key, boolean[] value);

    void putBundle(String key, Bundle bundle);

    void putByte(String key, byte value);

    void putByteArray(String key, byte[] value);

    void putChar(String key, char value);

    void putCharArray(String key, char[] value);

    void putCharSequence(String key, CharSequence value);

    /**
     * Stored inside a platform Parcelable wrapper, so getMibetroParcelable must be used to read
     * it; plain getParcelable returns the wrapper itself.
     */
    void putMibetroParcelable(String key, MibetroParcelable mibetroParcelable);

    <T extends MibetroParcelable> void putMibetroParcelableArrayList(String key, ArrayList<T> value);

    void putDouble(String key, double value);

    void putDoubleArray(String key, double[] value);

    void putFloat(String key, float value);

    void putFloatArray(String key, float[] value);

    void putInt(String key, int value);

    void putIntArray(String key, int[] value);

    void putIntegerArrayList(String key, ArrayList<Integer> value);

    void putLong(String key, long value);

    void putLongArray(String key, long[] value);

    void putParcelable(String key, Parcelable value);

    /**
     * BundleReader has no getter for this; MibetroBundle.getParcelableArray reads it back.
     */
    void putParcelableArray(String key, Parcelable[] value);

    void putParcelableArrayList(String key, ArrayList<? extends Parcelable> value);

    /**
     * MibetroBundle runs the value through SerializationUtils.assertGoodSerializable before it
     * reaches the bundle.
     */
    void putSerializable(String key, Serializable value);

    <T> void putSerializedClassObject(String key, Class<T> value);

    void putShort(String key, short value);

    void putShortArray(String key, short[] value);

    void putSparseParcelableArray(String key, SparseArray<? extends Parcelable> value);

    /**
     * In MibetroBundle, putSerializedClassObject writes through this with the class name, so that
     * key also reads back as a plain string.
     */
    void putString(String key, String value);

    void putStringArray(String key, String[] value);

    void putStringArrayList(String key, ArrayList<String> value);

    /**
     * Writes the object's state into a new nested bundle under the key; read it back with
     * readMibetroBundleableState into an existing instance.
     */
    void writeMibetroBundleableState(String key, MibetroBundleable bundleable);

    <T extends MibetroBundleable> void writeListStateToBundle(String key, List<T> state);

}
