package com.mibetro.common.serialization;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * A helper class symmetrically reading/writing objects to /from Android Parcels
 * 
 */
public class SerializationUtils {
    /**
     * The single key used by the state helpers here; getBundleableState and readBundleableState
     * must agree on it.
     */
    private static final String STATE_KEY = "__state__";
    private static final String TAG = "SerializationUtils";
    /**
     * The app's own loader, passed whenever unparcelling may need to resolve app classes.
     */
    static final ClassLoader DEFAULT_CLASS_LOADER = SerializationUtils.class.getClassLoader();

    /**
     * This is kind of a runtime assertion that not only serializable object is
     * passed but that this is something good to serialize.
     * 
     * It verifies that object is <code>null</code> or that it is not a
     * non-static inner class as these can't be deserialized properly.
     * 
     * @param obj
     *            an object to assert
     */
    public static void assertGoodSerializable(final Serializable obj) {
        if (obj == null) {
            return;
        }
        final Class<?> clazz = obj.getClass();
        // Anonymous and local classes also have an enclosing class and lack the static modifier,
        // so they are rejected as well.
        if (clazz.getEnclosingClass() != null && !Modifier.isStatic(clazz.getModifiers())) {
            // looks like we have a non-static inner class here, this can't be good
            throw new IllegalStateException("Can't serialize non-static inner class '" + clazz.getName() + "': "
                    + obj);
        }
    }

    /**
     * A convenience method to create a {@link MibetroBundleable} that writes
     * just a list of bundleable objects
     * 
     * @param list
     *            a list of bundleable objects
     * @return a {@link MibetroBundleable} that writes serialized list
     */
    public static MibetroBundleable createBundleableListWrapper(final List<? extends MibetroBundleable> list) {
        // Reading and writing both act on the list captured here, under STATE_KEY.
        return new MibetroBundleable() {
            @Override
            public void readStateFromBundle(BundleReader reader) {
                reader.readListStateFromBundle(STATE_KEY, list);
            }

            @Override
            public void writeStateToBundle(BundleWriter writer) {
                writer.writeListStateToBundle(STATE_KEY, list);
            }
        };
    }

    /**
     * Fills target {@link MibetroBundleable} (empty instantiated) with the data
     * from a bundle
     * 
     * @param bundleable
     *            a bundle to fill
     * @param srcBundle
     *            an android bundle
     * @param stateName
     *            a key for the value
     */
    public static void fillMibetroBundleFromBundle(MibetroBundleable bundleable, Bundle srcBundle, String stateName) {
        MibetroBundle dstBundle = new MibetroBundle(srcBundle);
        dstBundle.readMibetroBundleableState(stateName, bundleable);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T getAndroidParcelableFromState(byte[] objectState) {
        final Parcel parcel = Parcel.obtain();
        // After unmarshall, the position sits at the end of the data, so it must be reset before
        // reading.
        parcel.unmarshall(objectState, 0, objectState.length);

        parcel.setDataPosition(0);
        final Parcelable result = parcel.readParcelable(SerializationUtils.class.getClassLoader());
        // Recycled only after the read, since the result has already been built from the data.
        parcel.recycle();
        // bad style, but need this to type-cast
        return (T) result;
    }

    public static byte[] getAndroidParcelableState(Parcelable parcelable) {
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parcelable, 0);
        final byte[] result = parcel.marshall();
        parcel.recycle();
        return result;
    }

    /**
     * The method packs {@link MibetroBundleable} into a live android {@link Bundle} along the way
     * making sure the class loader is set appropriately for retrieving this data subsequently
     * 
     * @param bundleable
     *            {@link MibetroBundleable} to be packed
     * @return a live {@link Bundle} with serialized data for a given key
     */
    public static Bundle getBundleWithMibetroBundleable(MibetroBundleable bundleable, String stateName) {
        // The loader is set on the bundle up front so later reads of its values can resolve app
        // classes.
        final Bundle bundle = new Bundle(DEFAULT_CLASS_LOADER);
        MibetroBundle mibetroBundle = new MibetroBundle(bundle);
        mibetroBundle.writeMibetroBundleableState(stateName, bundleable);
        return bundle;
    }

    public static byte[] getBundleableState(MibetroBundleable bundleable) {
        final Parcel parcel = Parcel.obtain();
        // Layout: one Bundle holding the bundleable under STATE_KEY; readBundleableState reads
        // back exactly this.
        parcel.writeBundle(getBundleWithMibetroBundleable(bundleable, STATE_KEY));
        final byte[] result = parcel.marshall();
        parcel.recycle();
        return result;
    }

    /**
     * Retrieves {@link MibetroParcelable} from byte array
     * 
     * @param objectState
     *            byte array to deserialize object from
     * @return deserialized object
     */
    public static <T extends MibetroParcelable> T getParcelableFromState(byte[] objectState) {
        // Inverse of getParcelableState. A null object was written as a null class name and reads
        // back as null.
        final Parcel parcel = Parcel.obtain();
        parcel.unmarshall(objectState, 0, objectState.length);
        parcel.setDataPosition(0);

        final ParcelAdapter parcelReader= new ParcelAdapter(parcel);
        T result = parcelReader.readMibetroParcelable();
        parcel.recycle();
        return result;
    }

    public static byte[] getParcelableState(MibetroParcelable parcelable) {
        final Parcel parcel = Parcel.obtain();
        final ParcelAdapter parcelWriter = new ParcelAdapter(parcel);
        parcelWriter.writeMibetroParcelable(parcelable);
        final byte[] result = parcel.marshall();
        parcel.recycle();
        return result;
    }

    /**
     * Retrieves {@link Serializable} from byte array
     * 
     * @param objectState
     *            byte array to deserialize object from
     * @return deserialized object
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    // reading objects form streams and verifying the type
    // isn't easy at all
    public static <T extends Serializable> T readSerializableState(byte[] objectState) throws IOException {
        // Null in, null out, matching getSerializableState.
        if (objectState == null) {
            return null;
        }
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(objectState);
        ObjectInputStream stream = null;
        T result;
        try {
            stream = new ObjectInputStream(byteStream);
            result = (T) stream.readObject();
            stream.close();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException to deserialize " + objectState, e);
            throw new RuntimeException(e);
        } finally {
            // Also closes the stream when readObject throws; the close in the try block covers the
            // normal path.
            Tools.closeSafe(stream);
        }
        return result;
    }

    /**
     * Every failure becomes null, so a null result can mean either absent or unreadable state.
     */
    public static <T extends Serializable> T readSerializableStateSafe(byte[] objectState) {
        try {
            return readSerializableState(objectState);
        } catch (final Exception e) {
            Log.e(TAG, "Failed to deserialize " + objectState, e);
            return null;
        }
    }

    public static <T extends MibetroParcelable> T readMibetroParcelableFromStream(InputStream stream)
            throws IOException {
        return SerializationUtils.<T> getParcelableFromState(Tools.readAllFromStream(stream));
    }

    public static <T extends Parcelable> T readParcelableFromStream(InputStream stream) throws IOException {
        return SerializationUtils.<T> getAndroidParcelableFromState(Tools.readAllFromStream(stream));
    }

    public static <T extends Serializable> byte[] getSerializableState(T object) {
        if (object == null) {
            return null;
        }
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream stream = null;
        byte[] result = null;
        try {
            stream = new ObjectOutputStream(byteStream);
            stream.writeObject(object);
            // Closing before toByteArray flushes the ObjectOutputStream buffer; reading the bytes
            // earlier could miss data.
            stream.close();
            result = byteStream.toByteArray();
        } catch (final IOException e) {
            Log.e(TAG, "Failed to serialize " + object, e);
            throw new RuntimeException(e);
        } finally {
            Tools.closeSafe(stream);
        }
        return result;
    }

    public static void readBundleableState(byte[] state, MibetroBundleable bundle) {
        // A null state leaves the bundleable untouched.
        if (state == null) return;
        final Parcel parcel = Parcel.obtain();
        parcel.unmarshall(state, 0, state.length);
        parcel.setDataPosition(0);
        // The loader is passed so values inside the bundle resolve app classes.
        Bundle idsToRemove = parcel.readBundle(SerializationUtils.DEFAULT_CLASS_LOADER);
        fillMibetroBundleFromBundle(bundle, idsToRemove, STATE_KEY);
        parcel.recycle();
    }

    public static void writeToStream(OutputStream output, MibetroParcelable data) throws IOException {
        // No length prefix is written, so the reader has to treat everything up to the end of the
        // stream as this one object.
        output.write(getParcelableState(data));
    }

    public static void writeToStream(OutputStream output, Parcelable data) throws IOException {
        output.write(getAndroidParcelableState(data));
    }
}
