// Stand-in for firebase-messaging's RemoteMessage (not served): one push, its extras in bundle and its data map in data.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.ArrayMap;

public class RemoteMessage {
    /** The extras the push came with. */
    public final Bundle bundle;
    /** The message's data entries; null until a reader builds it from the bundle. */
    public ArrayMap<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
