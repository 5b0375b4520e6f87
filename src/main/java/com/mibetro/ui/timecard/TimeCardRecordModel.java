/*
 * Date and time selection screen for adding a time record. After validation, onSave sends the
 * start time and the duration as a TimeCardRecordMessage and closes with an OK result.
 */
package com.mibetro.ui.timecard;

import android.content.Intent;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.timecard.TimeCardRecordMessage;
import com.mibetro.ui.wocreate.SimpleDateTimeSelectionModel;

public class TimeCardRecordModel extends SimpleDateTimeSelectionModel {

    public TimeCardRecordModel() {
    }

    private TimeCardRecordModel(ParcelReader parcelReader) {
        super(parcelReader);
    }

    @Override
    public String getActivityTitle() {
        return "Add Time Record";
    }

    @Override
    public String getDurationLabel() {
        return "Duration";
    }

    @Override
    public void onSave(BaseActivity activity, long start, long end) {
        Log.d("Timestamp", "" + start);
        // Duration is in whole minutes, truncated: a 90-second span gives 1, and 59 seconds gives
        // 0.
        int duration = (int) ((end - start) / (60 * 1000));
        TimeCardRecordMessage message = new TimeCardRecordMessage(start, duration);
        activity.getContext().getMessageManager().sendMessage(message);
        activity.finishWithOK(new Intent());
    }

    @Override
    public String validate(long start, long end) {
        // An end after the current local time is rejected before the base checks run; otherwise
        // the base result is returned.
        if (end > CurrentTimeProvider.currentLocalTime())
            return "End time should not be in the future.";
        return super.validate(start, end);
    }
}
