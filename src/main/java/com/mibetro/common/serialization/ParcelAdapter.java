/*
 * Adapts an Android Parcel to the ParcelReader and ParcelWriter interfaces, so MibetroParcelable
 * objects can write and read their fields without touching the Parcel directly. Each writeX has a
 * matching readX, and values must be read back in exactly the order they were written, because the
 * Parcel keeps only one moving data position. Nested MibetroParcelables are stored as their class
 * name followed by their own fields, and are rebuilt by reflection from that name. Lists and
 * serializable lists go through wrapper MibetroParcelables, and nested Parcels carry a length
 * prefix.
 */
package com.mibetro.common.serialization;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParcelAdapter implements ParcelReader, ParcelWriter {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();
    private final Parcel _parcel;

    public ParcelAdapter(Parcel parcel) {
        _parcel = parcel;
    }

    public boolean readBool() {
        // Any stored value other than 1 reads as false, including 0 from writeBool(false).
        return _parcel.readInt() == 1;
    }

    public Bundle readBundle() {
        return _parcel.readBundle(SerializationUtils.DEFAULT_CLASS_LOADER);
    }

    public byte readByte() {
        return _parcel.readByte();
    }

    public char readChar() {
        String str = _parcel.readString();
        // writeChar stores the char as a one-character string, so any other length means the
        // stream is out of step with what was written.
        if (str.length() != 1) {
            throw new IllegalStateException("Char was serialized as a string '" + str + "'");
        }
        return str.charAt(0);
    }

    @SuppressWarnings("unchecked")
    public <T extends MibetroParcelable> T readMibetroParcelable() {
        final String className = readString();
        Tools.isEmpty(className);
        // a null object was written as an empty class name
        if (Tools.isEmpty(className)) {
            return null;
        }
        final Class clazz;
        try {
            // The class is resolved without being initialized, so no static initializer runs
            // before the type check below.
            clazz = Class.forName(className, false, SerializationUtils.DEFAULT_CLASS_LOADER);
        } catch (final ClassNotFoundException e) {
            Log.d(TAG, "Failed to find class for name '" + className + "'");
            throw new RuntimeException(e);
        }
        // Checked before any instance is built, so a name outside the MibetroParcelable hierarchy
        // is never instantiated.
        if (!MibetroParcelable.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException("Class '" + className + "' is not a MibetroParcelable");
        }
        // The adapter is passed in so the new object reads its own fields from the current
        // position, as the private ParcelReader constructor of SerializableListWrapper does.
        return (T) Tools.newPrivateInstance(clazz, this);
    }

    public <KeyT extends Serializable, T extends MibetroParcelable> HashMap<KeyT, T> readMibetroParcelableHashMap() {
        // Mirrors writeMibetroParcelableHashMap: a count, then that many key and value pairs.
        final int size = readInt();
        // A negative count read from a misaligned stream makes the HashMap constructor throw
        // IllegalArgumentException.
        final HashMap<KeyT, T> dataMap = new HashMap<KeyT, T>(size);
        for (int i = 0; i < size; ++i) {
            @SuppressWarnings("unchecked")
            KeyT key = (KeyT) readSerializable();
            // A value may come back null when a null value was written for that key.
            T data = readMibetroParcelable();
            dataMap.put(key, data);
        }
        return dataMap;
    }

    public double readDouble() {
        return _parcel.readDouble();
    }

    public float readFloat() {
        return _parcel.readFloat();
    }

    public int readInt() {
        return _parcel.readInt();
    }

    public List<Integer> readIntegerList() {
        return _parcel.readArrayList(SerializationUtils.DEFAULT_CLASS_LOADER);
    }

    public long readLong() {
        return _parcel.readLong();
    }

    /**
     * Reads Parcel from current parcel
     * 
     * @return copy of the parcel read
     */
    public Parcel readParcel() {
        // read parcel data size
        final int parcelSize = _parcel.readInt();
        // The nested bytes start right after their length prefix, which is where the position now
        // stands.
        final int offset = _parcel.dataPosition();
        // ensure all remaining data is read
        _parcel.setDataPosition(offset + parcelSize);

        // The copy goes into a separately obtained Parcel, which the caller then holds, and it is
        // rewound to 0 so it reads from its first byte.
        final Parcel result = Parcel.obtain();
        result.setDataPosition(0);
        result.appendFrom(_parcel, offset, parcelSize);
        result.setDataPosition(0);

        return result;
    }

    /**
     * Read a generic parcelable and make sure we set the class loader on it (in
     * case we are holding a Bundle or Intent).
     */
    public <T extends Parcelable> T readParcelable() {
        final ClassLoader loader = SerializationUtils.DEFAULT_CLASS_LOADER;
        final Parcelable result = _parcel.readParcelable(loader);
        // A Bundle or Intent unparcels its contents lazily, so the loader is set here to let those
        // later reads find this app's classes.
        if (result instanceof Bundle) {
            ((Bundle) result).setClassLoader(loader);
        } else if (result instanceof Intent) {
            ((Intent) result).setExtrasClassLoader(loader);
        }
        @SuppressWarnings("unchecked")
        T castResult = (T) result;
        return castResult;
    }

    public <T extends Serializable> T readSerializable() {
        @SuppressWarnings("unchecked")
        T result = (T) _parcel.readSerializable();
        return result;
    }

    public <T extends Serializable> List<T> readSerializableList() {
        // writeSerializableList always writes a wrapper, so a stream written by it yields a
        // wrapper here rather than null.
        final SerializableListWrapper<T> result = readMibetroParcelable();
        return result.getInner();
    }

    public Class readSerializedClassObject() {
        final String className = readString();
        try {
            @SuppressWarnings("unchecked")
            final Class result = (Class) Class.forName(className);
            return result;
        } catch (final ClassNotFoundException e) {
            Log.e(TAG, "Failed to find class for name '" + className + "'", e);
            throw new RuntimeException(e);
        }
    }

    public SparseBooleanArray readSparseBooleanArray() {
        return _parcel.readSparseBooleanArray();
    }

    public String readString() {
        return _parcel.readString();
    }

    public String[] readStringArray() {
        return _parcel.createStringArray();
    }

    public ArrayList<String> readStringArrayList() {
        ArrayList<String> l = new ArrayList<String>();
        // The list is filled in place from the parcel's string list.
        _parcel.readStringList(l);
        return l;
    }

    public <T extends MibetroParcelable> List<T> readTypedList() {
        // Pairs with writeTypedList, which wraps the list so each element keeps its own class
        // name.
        final MibetroParcelableListWrapper<T> result = readMibetroParcelable();
        return result.getInner();
    }

    public void writeBool(boolean value) {
        _parcel.writeInt(value ? 1 : 0);
    }

    public void writeBundle(Bundle bundle) {
        _parcel.writeBundle(bundle);
    }

    public void writeByte(byte value) {
        _parcel.writeByte(value);
    }

    public void writeChar(char value) {
        // write single char as a string
        _parcel.writeString(String.valueOf(value));
    }

    public void writeMibetroParcelable(MibetroParcelable value) {
        if (value == null) {
            // A null value is written as a null class name; readMibetroParcelable returns null for
            // an empty name.
            writeString(null);
        } else {
            final String className = value.getClass().getName();
            // The name comes before the fields, so readMibetroParcelable can pick the class before
            // any field is read.
            writeString(className);
            value.writeToParcel(this);
        }
    }

    public <KeyT extends Serializable, T extends MibetroParcelable> void writeMibetroParcelableHashMap(
            HashMap<KeyT, T> dataMap) {
        _parcel.writeInt(dataMap.size());
        // Entries follow the map's iteration order, and each key is written directly before its
        // value, as the reader expects.
        for (KeyT id : dataMap.keySet()) {
            writeSerializable(id);
            T value = dataMap.get(id);
            writeMibetroParcelable(value);
        }
    }

    public void writeDouble(double value) {
        _parcel.writeDouble(value);
    }

    public void writeFloat(float value) {
        _parcel.writeFloat(value);
    }

    public void writeInt(int value) {
        _parcel.writeInt(value);
    }

    public void writeIntegerList(List<Integer> is) {
        _parcel.writeList(is);
    }

    public void writeLong(long value) {
        _parcel.writeLong(value);
    }

    public void writeParcel(Parcel anotherParcel) {
        // The length prefix lets readParcel copy just these bytes and move past them.
        _parcel.writeInt(anotherParcel.dataSize());
        _parcel.appendFrom(anotherParcel, 0, anotherParcel.dataSize());
    }

    public void writeParcelable(Parcelable value, int flags) {
        _parcel.writeParcelable(value, flags);
    }

    public void writeSerializable(Serializable value) {
        _parcel.writeSerializable(value);
    }

    public <T extends Serializable> void writeSerializableList(List<T> list) {
        // The list travels as a single MibetroParcelable, with each element written through Java
        // serialization.
        writeMibetroParcelable(new SerializableListWrapper<T>(list));
    }

    public <T> void writeSerializedClassObject(Class<T> clazz) {
        writeString(clazz.getName());
    }

    public void writeSparseBooleanArray(SparseBooleanArray value) {
        _parcel.writeSparseBooleanArray(value);
    }

    public void writeString(String s) {
        _parcel.writeString(s);
    }

    public void writeStringArray(String[] arr) {
        _parcel.writeStringArray(arr);
    }

    public void writeStringArrayList(ArrayList<String> list) {
        _parcel.writeStringList(list);
    }

    public <T extends MibetroParcelable> void writeTypedList(List<T> list) {
        writeMibetroParcelable(new MibetroParcelableListWrapper<T>(list));
    }
}
