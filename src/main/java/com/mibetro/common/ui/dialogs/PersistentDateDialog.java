/*
 * Date-only picker dialog that opens on the year, month and day of the initial time and reports a
 * picked date through onSaveDateTime. It builds a DateDialog so the shared click wrapper can
 * recognize a stopping dialog. It adds the parent's cancel button and optional clear button, and
 * it is always cancellable with back.
 */
package com.mibetro.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.utils.tools.DateTools;

import java.util.Calendar;

public class PersistentDateDialog<ActivityT extends MibetroActivity> extends PersistentDateTimeDialog<ActivityT> {
    public PersistentDateDialog(String title, long initDateTime,
                                boolean isRequired, DateSetListener<ActivityT> dateSetListener) {
        super(title, initDateTime, isRequired, dateSetListener);
    }

    @Override
    public AlertDialog createDateTimeDialog(final ActivityT activity) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getInitDateTime());

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Starts from the current moment and overwrites only year, month and day, so the
                // other fields come from now. DateTools.getDatePart is applied to the result
                // before onSaveDateTime delivers it.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                onSaveDateTime(DateTools.getDatePart(cal.getTimeInMillis()));
            }
        };

        DateDialog result = new DateDialog(activity.getWrappedActivity(), listener, calendar
                .get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        createDialogButtons(activity, result);
        result.setCancelable(true);
        return result;
    }

    public PersistentDateDialog(ParcelReader reader) {
        super(reader);
    }
}
