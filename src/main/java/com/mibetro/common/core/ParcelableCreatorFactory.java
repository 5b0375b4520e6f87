/*
 * Supplies Parcelable.Creator instances for any Parcelable class, so such classes can get their
 * creator from one reflective generic implementation.
 */
package com.mibetro.common.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibetro.common.Tools;

import java.lang.reflect.Array;

public class ParcelableCreatorFactory {

    public static <T extends Parcelable> Parcelable.Creator<T> creatorForClass(Class<T> clazz) {
        return new Creator<T>(clazz);
    }

    public static class Creator<T extends Parcelable> implements Parcelable.Creator<T> {
        private final Class<T> _clazz;

        public Creator(Class<T> clazz) {
            _clazz = clazz;
            // Builds and discards one instance through a private-capable no-argument constructor.
            // A class lacking one therefore fails with RuntimeException as soon as its creator is
            // created.
            Tools.newPrivateInstance(_clazz);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T createFromParcel(Parcel parcel) {
            return parcel.readParcelable(_clazz.getClassLoader());
        }

        @Override
        public T[] newArray(int size) {
            // Array.newInstance creates an array of the real element class, so the unchecked cast
            // to T[] holds at runtime.
            return (T[])Array.newInstance(_clazz, size);
        }
    }
}
