/*
 * Handles connectivity broadcasts by logging the active and mobile network states. When a
 * validated connection exists and the app is logged in, it wakes the message manager so that
 * queued requests are retried. When no network is active, it also logs every known network. The
 * static formatter produces the one-line descriptions used in these logs.
 */
package com.mibetro.common.jcservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.core.BackgroundContext;
import com.mibetro.common.core.BaseContext;

/**
 * Будем здесь будить очередь на ретрай. Т.к. соединение могло внезапно пропасть, а потом появиться.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    private final static String TAG = "ConnectionChangeReceiver";

    /**
     * A null NetworkInfo yields a fixed message. Otherwise the result is type and subtype in one
     * quoted pair, then the state, then the reason; a null reason prints as "null".
     */
    public static String formatConnectionInfo(NetworkInfo net) {
        if (net == null) {
            return "NetworkInfo is null";
        } else {
            String type = net.getTypeName();
            String subType = net.getSubtypeName();
            String state = net.getState().toString();
            String reason = net.getReason();

            return "type = '" + type + " (" + subType + ")'"
                + ", state = '" + state + "'"
                + ", reason = '" + reason + "'";
        }
    }

    /**
     * Returns true only when an active network exists and its capabilities include
     * NET_CAPABILITY_VALIDATED; a null from either lookup gives false.
     */
    private boolean isNetworkAvailable(ConnectivityManager connManager) {
        // We should check if active NetworkInfo is over data connection(like WiFi or 3G) or not.
        // And also check for validated Internet access over data connection.
        if (connManager.getActiveNetworkInfo() == null) {
            return false;
        }
        // getNetworkCapabilities can return null for a network the system no longer knows, which
        // the next check handles.
        NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
        if (networkCapabilities == null) {
            return false;
        }
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        Log.d(TAG, "ConnectionChange " + intent);
        Log.d(TAG, "" + Tools.getExtrasInfoForLog(intent));
        Log.d(TAG, "Active Network Type : " + formatConnectionInfo(activeNetInfo));
        Log.d(TAG, "Mobile Network Type : " + formatConnectionInfo(mobNetInfo));

        // The application context must be a BackgroundContext, or this cast throws
        // ClassCastException.
        BaseContext baseContext = (BackgroundContext)context.getApplicationContext();
        // Every condition must hold; the null checks short-circuit before isLoggedIn and
        // getMessageManager are called on the context.
        if (isNetworkAvailable(cm)  && baseContext != null && baseContext.isLoggedIn() && baseContext.getMessageManager() != null) {
            Log.d(TAG, "Waking Up HttpQueue on network change");
            baseContext.getMessageManager().wakeUp();
        }

        // Diagnostic only: when no network is active, each network the manager reports is logged.
        if (activeNetInfo == null) {
            NetworkInfo []allNetworkInfos = cm.getAllNetworkInfo();
            Log.d(TAG, "All network infos " + allNetworkInfos.length);
            for (NetworkInfo networkInfo : allNetworkInfos) {
                Log.d(TAG, formatConnectionInfo(networkInfo));
            }
        }
    }
}
