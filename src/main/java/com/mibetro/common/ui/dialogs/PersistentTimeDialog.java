/*
 * Shows a time-only picker that starts at the hour and minute of the stored initial time. When the
 * user sets a time, it builds a timestamp from the current date plus the chosen hour and minute,
 * passes it through a DateTools helper, and saves it with onSaveDateTime. The base class adds the
 * dialog buttons.
 */
package com.mibetro.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.utils.tools.DateTools;

import java.util.Calendar;

public class PersistentTimeDialog<ActivityT extends MibetroActivity> extends PersistentDateTimeDialog<ActivityT> {
    public PersistentTimeDialog(String title, long initTime, boolean holdFutureMinuteOnChange, DateSetListener<ActivityT> dateSetListener) {
        super(title, initTime, holdFutureMinuteOnChange, dateSetListener);
    }

    public PersistentTimeDialog(ParcelReader rd) {
        super(rd);
    }

    @Override
    public AlertDialog createDateTimeDialog(final ActivityT activity) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getInitDateTime());
        TimeDialog timeDialog = new TimeDialog(activity.getWrappedActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // A fresh Calendar keeps today's date, not the date of the initial time:
                        // if the initial time is yesterday 09:30 and the user picks 10:15, the
                        // saved value is today at 10:15.
                        Calendar fullTimeCal = Calendar.getInstance();
                        fullTimeCal.set(Calendar.HOUR_OF_DAY, hour);
                        fullTimeCal.set(Calendar.MINUTE, minute);
                        onSaveDateTime(DateTools.getTimeInsideDateWithoutSeconds(fullTimeCal.getTimeInMillis()));
                    }
                },
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        createDialogButtons(activity, timeDialog);
        timeDialog.setCancelable(true);
        return timeDialog;
    }
}
