package com.mibetro.common.serialization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A container that stores {@link MibetroParcelable} instances neatly serializing them over
 * {@link ObjectInputStream} / {@link ObjectOutputStream}. This class makes it possible to have
 * {@link MibetroParcelable} in any {@link Serializable} object, just define a field
 * of type {@link ParcelSerializationContainer}.
 * 
 * @param <T>
 *            any object type extending {@link MibetroParcelable}
 */
public class ParcelSerializationContainer<T extends MibetroParcelable> implements Serializable {

    /**
     * Only _data is stored, as parcel bytes through writeObject, so T need not be Serializable
     * itself.
     */
    private T _data;

    public ParcelSerializationContainer(T data) {
        _data = data;
    }

    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Reverses writeObject: the bytes are parsed as a class name followed by that object's
        // fields.
        _data = SerializationUtils.<T> readMibetroParcelableFromStream(stream);
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        SerializationUtils.writeToStream(stream, _data);
    }

    public T getData() {
        return _data;
    }
}
