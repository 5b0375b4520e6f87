/*
 * Wraps a single Bundle for both reading and writing, and most methods delegate one-to-one to it.
 * A MibetroParcelable is wrapped in a platform Parcelable on put and unwrapped on get. A class
 * object is stored as its name and reloaded with Class.forName. A MibetroBundleable writes into a
 * fresh child Bundle, through a new MibetroBundle around it, which is then stored under the key.
 * Reading hands the child back to an existing instance the same way. Lists of bundleables use the
 * positional keys "list_0", "list_1" and so on in this bundle.
 */
package com.mibetro.common.serialization;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import com.mibetro.common.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over an Android Bundle that adds MibetroParcelable, class-object and nested-state
 * entries. Plain values pass straight through, so missing keys give the Bundle defaults (0, false
 * or null).
 */
public class MibetroBundle implements BundleReader, BundleWriter {

    /**
     * The Bundle is not copied, so every put changes the caller's Bundle and is seen by anyone
     * else holding it.
     */
    private final Bundle _bundle;

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    public MibetroBundle(Bundle bundle) {
        // Rejected here so that no delegating method has to check for a missing Bundle.
        if (bundle == null) throw new IllegalArgumentException("bundle is null");
        _bundle = bundle;
    }

    @Override
    public boolean getBoolean(String key) {
        return _bundle.getBoolean(key);
    }

    @Override
    public boolean[] getBooleanArray(String key) {
        return _bundle.getBooleanArray(key);
    }

    @Override
    public Bundle getBundle(String key) {
        return _bundle.getBundle(key);
    }

    @Override
    public byte getByte(String key) {
        return _bundle.getByte(key);
    }

    @Override
    public byte[] getByteArray(String key) {
        return _bundle.getByteArray(key);
    }

    @Override
    public char getChar(String key) {
        return _bundle.getChar(key);
    }

    @Override
    public char[] getCharArray(String key) {
        return _bundle.getCharArray(key);
    }

    @Override
    public CharSequence getCharSequence(String key) {
        return _bundle.getCharSequence(key);
    }

    @Override
    public <T extends MibetroParcelable> T getMibetroParcelable(String key) {
        // An absent key gives a null wrapper and a NullPointerException here, while an entry
        // written with a null item returns null. An entry of another Parcelable type fails the
        // cast with ClassCastException.
        MibetroParcelableWrapper<T> wrapper = getParcelable(key);
        return wrapper.getInner();
    }

    @Override
    public <T extends MibetroParcelable> ArrayList<T> getMibetroParcelableArrayList(String key) {
        // Same rule as getMibetroParcelable: an absent key throws, and a list written as null
        // returns null.
        MibetroParcelableArrayListWrapper<T> wrapper = _bundle.getParcelable(key);
        return wrapper.getInner();
    }

    @Override
    public double getDouble(String key) {
        return _bundle.getDouble(key);
    }

    @Override
    public double[] getDoubleArray(String key) {
        return _bundle.getDoubleArray(key);
    }

    @Override
    public float getFloat(String key) {
        return _bundle.getFloat(key);
    }

    @Override
    public float[] getFloatArray(String key) {
        return _bundle.getFloatArray(key);
    }

    @Override
    public int getInt(String key) {
        return _bundle.getInt(key);
    }

    @Override
    public int[] getIntArray(String key) {
        return _bundle.getIntArray(key);
    }

    @Override
    public ArrayList<Integer> getIntegerArrayList(String key) {
        return _bundle.getIntegerArrayList(key);
    }

    @Override
    public long getLong(String key) {
        return _bundle.getLong(key);
    }

    @Override
    public long[] getLongArray(String key) {
        return _bundle.getLongArray(key);
    }

    @Override
    public <T extends Parcelable> T getParcelable(String key) {
        // T is inferred from the caller's assignment, so a wrong stored type shows up there as
        // ClassCastException, not in this method.
        return _bundle.getParcelable(key);
    }

    /**
     * Not part of BundleReader; it is the reader for entries written by putParcelableArray.
     */
    public Parcelable[] getParcelableArray(String key) {
        return _bundle.getParcelableArray(key);
    }

    @Override
    public <T extends Parcelable> ArrayList<T> getParcelableArrayList(String key) {
        return _bundle.getParcelableArrayList(key);
    }

    @Override
    public <T extends Serializable> T getSerializable(String key) {
        // The cast is unchecked; a value of the wrong type fails only where the caller uses it as
        // T.
        return (T) _bundle.getSerializable(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Class<T> getSerializedClassObject(String key) {
        // Class objects are stored as name strings by putSerializedClassObject. An absent key
        // gives a null name, which makes Class.forName throw NullPointerException.
        String className = getString(key);
        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is logged and then rethrown unchecked, so callers do not have to
            // declare ClassNotFoundException.
            Log.d(TAG, "Can't find class '" + className + "' for key '" + key + "'.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public short getShort(String key) {
        return _bundle.getShort(key);
    }

    @Override
    public short[] getShortArray(String key) {
        return _bundle.getShortArray(key);
    }

    @Override
    public <T extends Parcelable> SparseArray<T> getSparseParcelableArray(String key) {
        return _bundle.getSparseParcelableArray(key);
    }

    @Override
    public String getString(String key) {
        return _bundle.getString(key);
    }

    @Override
    public String[] getStringArray(String key) {
        return _bundle.getStringArray(key);
    }

    @Override
    public ArrayList<String> getStringArrayList(String key) {
        return _bundle.getStringArrayList(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        _bundle.putBoolean(key, value);
    }

    @Override
    public void putBooleanArray(String key, boolean[] value) {
        _bundle.putBooleanArray(key, value);
    }

    @Override
    public void putBundle(String key, Bundle bundle) {
        _bundle.putBundle(key, bundle);
    }

    @Override
    public void putByte(String key, byte value) {
        _bundle.putByte(key, value);
    }

    @Override
    public void putByteArray(String key, byte[] value) {
        _bundle.putByteArray(key, value);
    }

    @Override
    public void putChar(String key, char value) {
        _bundle.putChar(key, value);
    }

    @Override
    public void putCharArray(String key, char[] value) {
        _bundle.putCharArray(key, value);
    }

    @Override
    public void putCharSequence(String key, CharSequence value) {
        _bundle.putCharSequence(key, value);
    }

    @Override
    public void putMibetroParcelable(String key, MibetroParcelable mibetroParcelable) {
        // Raw-typed wrapper; the element type is recovered only by the cast in
        // getMibetroParcelable.
        MibetroParcelableWrapper mibetroParcelableWrapper = new MibetroParcelableWrapper(mibetroParcelable);
        _bundle.putParcelable(key, mibetroParcelableWrapper);
    }

    @Override
    public <T extends MibetroParcelable> void putMibetroParcelableArrayList(String key, ArrayList<T> value) {
        // Stored with putParcelable, not putParcelableArrayList, so it must be read with
        // getMibetroParcelableArrayList.
        MibetroParcelableArrayListWrapper mibetroParcelableListWrapper = new MibetroParcelableArrayListWrapper(value);
        _bundle.putParcelable(key, mibetroParcelableListWrapper);
    }

    @Override
    public void putDouble(String key, double value) {
        _bundle.putDouble(key, value);
    }

    @Override
    public void putDoubleArray(String key, double[] value) {
        _bundle.putDoubleArray(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        _bundle.putFloat(key, value);
    }

    @Override
    public void putFloatArray(String key, float[] value) {
        _bundle.putFloatArray(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        _bundle.putInt(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        _bundle.putIntArray(key, value);
    }

    @Override
    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        _bundle.putIntegerArrayList(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        _bundle.putLong(key, value);
    }

    @Override
    public void putLongArray(String key, long[] value) {
        _bundle.putLongArray(key, value);
    }

    @Override
    public void putParcelable(String key, Parcelable value) {
        _bundle.putParcelable(key, value);
    }

    @Override
    public void putParcelableArray(String key, Parcelable[] value) {
        _bundle.putParcelableArray(key, value);
    }

    @Override
    public void putParcelableArrayList(String key, ArrayList<? extends Parcelable> value) {
        _bundle.putParcelableArrayList(key, value);
    }

    @Override
    public void putSerializable(String key, Serializable value) {
        SerializationUtils.assertGoodSerializable(value);
        _bundle.putSerializable(key, value);
    }

    @Override
    public <T> void putSerializedClassObject(String key, Class<T> value) {
        // getName gives the binary name, for example "java.util.Map$Entry" for a nested class,
        // which is the form Class.forName accepts in getSerializedClassObject.
        putString(key, value.getName());
    }

    @Override
    public void putShort(String key, short value) {
        _bundle.putShort(key, value);
    }

    @Override
    public void putShortArray(String key, short[] value) {
        _bundle.putShortArray(key, value);
    }

    @Override
    public void putSparseParcelableArray(String key, SparseArray<? extends Parcelable> value) {
        _bundle.putSparseParcelableArray(key, value);
    }

    @Override
    public void putString(String key, String value) {
        _bundle.putString(key, value);
    }

    @Override
    public void putStringArray(String key, String[] value) {
        _bundle.putStringArray(key, value);
    }

    @Override
    public void putStringArrayList(String key, ArrayList<String> value) {
        _bundle.putStringArrayList(key, value);
    }

    @Override
    public void readMibetroBundleableState(String key, MibetroBundleable bundleable) {
        // Both checks run before the Bundle is touched, so bad arguments never leave a partial
        // read.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (bundleable == null) {
            throw new IllegalArgumentException("bundleable is null");
        }
        Bundle bundle = _bundle.getBundle(key);
        // A missing nested bundle is logged, not thrown, so the bundleable keeps whatever state it
        // had before the call.
        if (bundle == null) {
            Log.d(TAG, "Bundle for key '" + key + "' was not found");
            return;
        }
        // The child wrapper lets the bundleable use its own keys without clashing with the keys of
        // this bundle.
        MibetroBundle mibetroBundle = new MibetroBundle(bundle);
        bundleable.readStateFromBundle(mibetroBundle);
    }

    @Override
    public <T extends MibetroBundleable> void readListStateFromBundle(String key, List<T> state) {
        // Item i is read from "list_i" in this bundle, so the list must already hold instances in
        // the same order as when written. Items beyond the written count find no bundle and are
        // left unchanged.
        int counter = 0;
        for (T item : state) {
            readMibetroBundleableState("list_" + counter, item);
            counter++;
        }
    }

    @Override
    public void writeMibetroBundleableState(String key, MibetroBundleable bundleable) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (bundleable == null) {
            throw new IllegalArgumentException("bundleable is null");
        }
        // Each call builds a fresh Bundle, so writing under a key that already exists replaces the
        // whole earlier nested state.
        Bundle bundle = new Bundle();
        MibetroBundle mibetroBundle = new MibetroBundle(bundle);
        bundleable.writeStateToBundle(mibetroBundle);
        // Stored only after the bundleable has filled the child, so an exception from
        // writeStateToBundle leaves the key as it was.
        _bundle.putBundle(key, bundle);
    }

    @Override
    public <T extends MibetroBundleable> void writeListStateToBundle(String key, List<T> state) {
        // For a list of two items, the keys are "list_0" and "list_1"; an empty list writes
        // nothing.
        int counter = 0;
        for (T item : state) {
            writeMibetroBundleableState("list_" + counter, item);
            counter++;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return _bundle.getBoolean(key, defaultValue);
    }

    @Override
    public Byte getByte(String key, byte defaultValue) {
        // The platform's byte result is autoboxed, so the value is always non-null.
        return _bundle.getByte(key, defaultValue);
    }

    @Override
    public char getChar(String key, char defaultValue) {
        return _bundle.getChar(key, defaultValue);
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return _bundle.getDouble(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return _bundle.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return _bundle.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return _bundle.getLong(key, defaultValue);
    }

    @Override
    public short getShort(String key, short defaultValue) {
        return _bundle.getShort(key, defaultValue);
    }
}
