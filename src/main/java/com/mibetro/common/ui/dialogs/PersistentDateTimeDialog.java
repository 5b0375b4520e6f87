/*
 * Base for date and time picker dialogs that keep an initial value, a flag for whether clearing is
 * allowed, and a serializable listener that receives the chosen value. createDialogInstance stores
 * the activity and the built dialog so that onSaveDateTime can later route a pick through the same
 * wrapper the buttons use. That wrapper ignores clicks while the dialog is stopping. Otherwise it
 * dismisses through the persistent-dialog path and then runs the wrapped handler. The factories
 * pick the date or time subclass and give it a default title.
 */
package com.mibetro.common.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.devbrand.R;

import java.io.Serializable;

public abstract class PersistentDateTimeDialog<ActivityT extends MibetroActivity>
        extends AbstractPersistentDialog<ActivityT> {
    private static final String DEFAULT_DATE_DIALOG_TITLE = "Set Date";
    private static final String DEFAULT_TIME_DIALOG_TITLE = "Set Time";

    private final DateSetListener<ActivityT> _dateSetListener;
    private final long _initDateTime;
    private final boolean _isRequired;

    /**
     * Both are set by createDialogInstance and are not parcelled. onSaveDateTime refuses to run
     * while either is null, so it works only after a dialog has been created in this instance.
     */
    private ActivityT _activity;
    private AlertDialog _dialog;

    public interface DateSetListener<ActivityT extends MibetroActivity> extends Serializable {
        public void onDateSet(ActivityT activity, long dateTime);
    }

    public PersistentDateTimeDialog(String title, long initDateTime, DateSetListener<ActivityT> dateSetListener) {
        this(title, initDateTime, false, dateSetListener);
    }
    
    public PersistentDateTimeDialog(String title, long initDateTime,
                                    boolean isRequired, DateSetListener<ActivityT> dateSetListener) {
        super(title);
        // Zero means no value, so the picker opens on the current local time instead; any other
        // value is kept.
        _initDateTime = initDateTime == 0 ? CurrentTimeProvider.currentLocalTime() : initDateTime;
        _dateSetListener = dateSetListener;
        _isRequired = isRequired;
    }

    public abstract AlertDialog createDateTimeDialog(ActivityT activity);

    public static <ActivityT extends MibetroActivity> PersistentDateTimeDialog<ActivityT>  createDateDialog(
            long initDateTime, boolean isRequired, DateSetListener<ActivityT> dateSetListener) {
        return new PersistentDateDialog<ActivityT>(DEFAULT_DATE_DIALOG_TITLE,
                initDateTime, isRequired, dateSetListener);
    }

    public static <ActivityT extends MibetroActivity> PersistentDateTimeDialog<ActivityT> createTimeDialog(
            long initDateTime, boolean isRequired, DateSetListener<ActivityT> dateSetListener) {
        return new PersistentTimeDialog<ActivityT>(DEFAULT_TIME_DIALOG_TITLE,
                initDateTime, isRequired, dateSetListener);
    }

    /**
     * Cancel does nothing beyond the wrapper's dismissal. Clear is offered only when a value is
     * not required, and it reports 0 to the listener, the same value the constructor treats as
     * unset.
     */
    public final void createDialogButtons(final ActivityT activity, AlertDialog dialog) {
        Context context = activity.getWrappedActivity();
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                getDialogButtonClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dialog will be dismissed because called
                        // using wrapper
                    }
                }));
        if (!_isRequired) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.clear),
                    getDialogButtonClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _dateSetListener.onDateSet(activity, 0);
                        }
                    }));
        }
    }

    @Override
    public Dialog createDialogInstance(ActivityT activity) {
        _activity = activity;
        _dialog = createDateTimeDialog(activity);
        return _dialog;
    }

    /**
     * The cast requires every dialog passed in to implement StoppableDialog, as DateDialog does.
     */
    public DialogInterface.OnClickListener getDialogButtonClickListener(
            final DialogInterface.OnClickListener clickListener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StoppableDialog sd = (StoppableDialog) dialog;
                // A click that arrives after onStop is dropped, with no dismissal and no listener
                // call.
                if (sd.isStopping()) {
                    return;
                }
                dismissPersistentDialog(dialog);
                clickListener.onClick(dialog, which);
            }
        };
    }

    public final long getInitDateTime() {
        return _initDateTime;
    }

    /**
     * Reuses the wrapper so a picked value gets the same stopping check and dismissal as a button
     * click, reported as a positive click. Example: a date picked while the dialog is stopping is
     * not delivered.
     */
    public final void onSaveDateTime(final long date) {
        if (_activity != null && _dialog != null) {
            getDialogButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _dateSetListener.onDateSet(_activity, date);
                }
            }).onClick(_dialog, AlertDialog.BUTTON_POSITIVE);
        } else {
            throw new IllegalStateException("createDialogInstance() haven't been called yet");
        }
    }

    // parcelable

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Written after the parent's title and state, in the order the reader constructor reads
        // them back: time, listener, required flag.
        super.writeToParcel(writer);

        writer.writeLong(_initDateTime);
        writer.writeSerializable(_dateSetListener);
        writer.writeBool(_isRequired);
    }

    public PersistentDateTimeDialog(ParcelReader reader) {
        super(reader);
        _initDateTime = reader.readLong();
        _dateSetListener = (DateSetListener<ActivityT>) reader.readSerializable();
        _isRequired = reader.readBool();
    }
}
