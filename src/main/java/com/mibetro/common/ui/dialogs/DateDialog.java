/*
 * A date picker dialog that records when it has been stopped, so click handlers that check
 * isStopping can ignore clicks that arrive once onStop has begun.
 */
package com.mibetro.common.ui.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

public class DateDialog extends DatePickerDialog implements StoppableDialog {
    private boolean _isStopping = false;

    public DateDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    public boolean isStopping() {
        return _isStopping;
    }

    @Override
    public void onStop() {
        _isStopping = true;
        super.onStop();
    }
}
