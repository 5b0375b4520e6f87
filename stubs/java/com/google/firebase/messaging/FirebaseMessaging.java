// Stand-in for firebase-messaging's FirebaseMessaging (not served): hands out the push token that this installation made once and keeps.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String PREF_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * Like the library, needs the default FirebaseApp; throws IllegalStateException before
     * FirebaseApp.initializeApp has made it.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * Completes with this installation's token, made on the first call and kept in the
     * installation's preferences.
     */
    public Task<String> getToken() {
        return Tasks.forResult(installationToken());
    }

    private String installationToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(PREF_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_TOKEN, token).commit();
            }
            return token;
        }
    }
}
