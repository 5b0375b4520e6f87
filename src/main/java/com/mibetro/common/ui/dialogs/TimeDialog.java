/*
 * A TimePickerDialog that sets a flag when onStop runs, so StoppableDialog callers can ask
 * isStopping whether the dialog has been stopped.
 */
package com.mibetro.common.ui.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;

public class TimeDialog extends TimePickerDialog implements StoppableDialog {
    private boolean _isStopping = false;
    public TimeDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    @Override
    public boolean isStopping() {
        return _isStopping;
    }
    
    @Override
    public void onStop() {
        // Set before the base stop, so code that runs during super.onStop already sees true;
        // nothing resets it.
        _isStopping = true;
        super.onStop();
    }
}
