/*
 * Base date-time interval model that opens DateTimeIntervalSelectionActivity with itself attached
 * as the "dateModel" extra. Every showActivity overload goes through one intent builder. It uses
 * the fake request code when the caller gives none, and 0 when a default time is missing. It also
 * provides end-before-start validation and serialization that carries no state.
 */
package com.mibetro.ui.wocreate;

import android.app.Activity;
import android.content.Intent;

import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;

public abstract class SimpleDateTimeSelectionModel implements DateTimeIntervalSelectionModel {
    /**
     * A default time of 0 means unset: the "start" or "end" extra is left out of the intent.
     */
    private ActivityIntentWrapper getActivityIntentWrapper(Activity activity, int requestCode, long defaultStartTime, long defaultEndTime) {
        Intent intent = new Intent(activity, DateTimeIntervalSelectionActivity.class);
        IntentHelper.putExtra(intent, "dateModel", this);
        if (defaultStartTime != 0) {
            intent.putExtra("start", defaultStartTime);
        }
        if (defaultEndTime != 0) {
            intent.putExtra("end", defaultEndTime);
        }
        return new ActivityIntentWrapper(intent, requestCode);
    }

    @Override
    public void showActivity(BaseActivity baseActivity, int requestCode, long defaultStartTime, long defaultEndTime) {
        ActivityIntentWrapper activityIntentWrapper = getActivityIntentWrapper(baseActivity, requestCode, defaultStartTime, defaultEndTime);
        activityIntentWrapper.showUI(baseActivity);
    }

    @Override
    public void showActivity(final BaseActivity activity, final long defaultStartTime, final long defaultEndTime) {
        // The fake request code is used because this overload takes no request code from the
        // caller.
        getActivityIntentWrapper(activity, BaseActivity.START_ACTIVITY_FAKE_REQUEST_CODE, defaultStartTime, defaultEndTime).showUI(activity);
    }

    @Override
    public void showActivity(final BaseActivity activity, final int requestCode) {
        getActivityIntentWrapper(activity, requestCode, 0, 0).showUI(activity);
    }

    @Override
    public void showActivity(BaseActivity activity) {
        getActivityIntentWrapper(activity, BaseActivity.START_ACTIVITY_FAKE_REQUEST_CODE, 0, 0).showUI(activity);
    }

    @Override
    public String validate(long from, long to) {
        // Equal times pass. For example, from 1000 and to 500 returns the message, while from 1000
        // and to 1000 returns null.
        if (to < from) {
            return "Start time should be earlier than End time.";
        }
        return null;
    }

    public SimpleDateTimeSelectionModel() {
    }

    /**
     * Reads nothing, which matches writeToParcel writing nothing. A subclass that adds fields must
     * add both the read and the write, in the same order.
     */
    public SimpleDateTimeSelectionModel(ParcelReader parcelReader) {
    }

    @Override
    public boolean showSaveEmptyButton() {
        return false;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
    }

}
