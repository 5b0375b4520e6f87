/*
 * Thin static wrappers around platform calls for receiver registration, notification channels,
 * bitmap decode options and fragment lifecycle callbacks, so callers reach these APIs through one
 * class. The class is abstract, holds only static methods and keeps no state.
 */
package com.mibetro.alert;

import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

import com.mibetro.common.ui.core.BaseActivity;

public abstract class ApiCompatHelper {
    /**
     * Registers the receiver as not exported, so only broadcasts from this app reach it, and hands
     * back what registerReceiver returns, such as a current sticky intent matching the filter.
     */
    public static Intent registerReceiverWithFlags(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter intentFilter
    ) {
        return context.registerReceiver(receiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Besides not exporting, this requires senders to hold the app's receiver permission; the null
     * handler means onReceive runs on the main thread.
     */
    public static void registerReceiverWithPermission(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter intentFilter
    ) {
        context.registerReceiver(receiver, intentFilter,
                "com.mibetro.ifsm.receiver",
                null,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Same registration as registerReceiverWithPermission, but made on the activity itself rather
     * than on a passed context.
     */
    public static void registerActivityReceiver(
            BaseActivity activity,
            BroadcastReceiver receiver,
            IntentFilter intentFilter
    ) {
        activity.registerReceiver(receiver, intentFilter,
                "com.mibetro.ifsm.receiver",
                null,
                Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    /**
     * Builds, but does not register, a channel with the fixed availability id, using the given
     * text as its user-visible name and high importance.
     */
    public static NotificationChannel createAvailabilityChannel(String adapterDeviceInfo) {
        return new NotificationChannel(
                "com.google.android.gms.availability",
                adapterDeviceInfo,
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createNotificationChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void enableLights(NotificationChannel notificationChannel) {
        notificationChannel.enableLights(true);
    }

    public static void enableVibration(NotificationChannel notificationChannel) {
        notificationChannel.enableVibration(true);
    }

    /**
     * Sets a fixed light color; createNotificationChannels enables lights before calling this.
     */
    public static void setLightColor(NotificationChannel notificationChannel) {
        notificationChannel.setLightColor(-2060224);
    }

    public static void setLockscreenVisibility(NotificationChannel notificationChannel) {
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Resets the preference so a reused Options object decodes without a requested color space.
     */
    public static void clearPreferredColorSpace(BitmapFactory.Options options) {
        options.inPreferredColorSpace = null;
    }

    public static void clearOutConfig(BitmapFactory.Options options) {
        options.outConfig = null;
    }

    public static void clearOutColorSpace(BitmapFactory.Options options) {
        options.outColorSpace = null;
    }

    public static void registerFragmentLifecycleCallbacks(
            FragmentManager manager, FragmentManager.FragmentLifecycleCallbacks callbacks) {
        // Recursive registration also delivers callbacks for child fragments, not only those of
        // this manager.
        manager.registerFragmentLifecycleCallbacks(callbacks,  /* recursive= */ true);
    }

    public static FragmentManager.FragmentLifecycleCallbacks castToFragmentLifecycleCallbacks(
            Object object) {
        // Unchecked cast: throws ClassCastException when the object is not a
        // FragmentLifecycleCallbacks.
        return (FragmentManager.FragmentLifecycleCallbacks) object;
    }

}
