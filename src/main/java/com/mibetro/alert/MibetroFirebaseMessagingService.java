/*
 * Firebase messaging service that keeps the push token in shared preferences and reacts to push
 * messages by waking the alert poll service. getPushToken reads the stored token and, when none is
 * stored, starts an asynchronous token request whose listener stores the result. onNewToken stores
 * tokens that the library delivers. Incoming message payloads are only reduced to a string map and
 * logged here.
 */
package com.mibetro.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;

import androidx.collection.ArrayMap;

import com.mibetro.MibetroContext;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.settings.SharedPreferencesHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MibetroFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MibetroFirebaseMessagingService.class.getName();
    private static final String PREF_PUSH_TOKEN = "PREF_PUSH_TOKEN";


    /**
     * Returns whatever the holder contains when the method returns; the token request fills the
     * holder and the preferences only when its listener runs. The one-element array lets the
     * lambda assign the result.
     */
    public static String getPushToken(MibetroContext context) throws ServerFailureException, LoginFailureException,
            OfflineException {
        final String[] pushTokenHolder = new String[1];
        SharedPreferences sp = SharedPreferencesHelper.getGcmPushPrefs(context.getAndroidContext());
        pushTokenHolder[0] = sp.getString(PREF_PUSH_TOKEN, null);
        // If push token isn't set -> request it
        if (Tools.isEmpty(pushTokenHolder[0])) {
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> storePushTokenResult(pushTokenHolder, context, task));
            } catch (Exception ex) {
                Log.e(TAG, "Failed to request push token", ex);
                pushTokenHolder[0] = null;
            }
        }
        return pushTokenHolder[0];
    }



    /**
     * Any failure of the task, including getResult throwing, leaves null in the holder and saves
     * nothing.
     */
    private static void storePushTokenResult(String[] pushTokenHolder, MibetroContext context, Task<String> task) {
        try {
            pushTokenHolder[0] = task.getResult();
            Log.i(TAG, "Got new push token synchronously");
            savePushToken(context.getAndroidContext(), pushTokenHolder[0]);
        } catch (Exception e) {
            pushTokenHolder[0] = null;
        }
    }

    private static void savePushToken(Context context, String pushToken) {
        SharedPreferences sp = SharedPreferencesHelper.getGcmPushPrefs(context);
        // commit writes synchronously, so the token is stored before this method returns.
        sp.edit().putString(PREF_PUSH_TOKEN, pushToken).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MibetroContext context = (MibetroContext) getApplication();
        ArrayMap<String, String> data = message.data;
        BaseBundle bundle = message.bundle;
        // When the data map is absent, it is rebuilt from the bundle's string values, skipping
        // library keys (the google. and gcm. prefixes, from, message_type and collapse_key), and
        // cached on the message.
        if (data == null) {
            data = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String strValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.")
                            && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data.put(key, strValue);
                    }
                }
            }
            message.data = data;
        }
        Log.i(TAG, "Got push message, type = " + bundle.getString("message_type") + ", data = " + data);
        try {
            // The payload itself is not used: a logged-in user only triggers an immediate poll,
            // and errors are logged rather than thrown.
            if (context.isLoggedIn()) {
                context.getAlertPollService().wakeUp();
            } else {
                Log.w(TAG, "Can't show push alert because user is not logged in.");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse push notification " + data, ex);
        }
    }

    @Override
    public void onNewToken(final String pushToken) {
        Log.i(TAG, "Got new push token in onNewToken");
        savePushToken(getApplicationContext(), pushToken);
    }
}
