/*
 * Lets a Parcelable pass through Java serialization by holding it and replacing default field
 * serialization with SerializationUtils stream helpers.
 */
package com.mibetro.common.serialization;

import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AndroidParcelSerializationContainer<T extends Parcelable> implements Serializable {

    private T _data;

    public AndroidParcelSerializationContainer(T data) {
        _data = data;
    }

    /**
     * The read must consume exactly what writeObject wrote, in the same order.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        _data = SerializationUtils.<T>readParcelableFromStream(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        SerializationUtils.writeToStream(out, _data);
    }

    public T getData() {
        return _data;
    }
}
