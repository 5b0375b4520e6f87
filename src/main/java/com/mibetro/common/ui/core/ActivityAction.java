package com.mibetro.common.ui.core;

/**
 * Something to do on an activity, such as a menu click. It is not parcelable, so it does not
 * survive a restart of the activity; see ParcelableActivityAction for that.
 */
public interface ActivityAction<ActivityT extends MibetroActivity> {
    void onAction(ActivityT activity);
}
