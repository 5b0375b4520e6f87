/*
 * Base for dialogs described by parcelable data, so the same dialog can be rebuilt when its
 * activity is recreated. A subclass builds the platform Dialog in createDialogInstance, and
 * createDialog then applies the title and restores any saved dialog state on top of it. Buttons
 * end the dialog through dismissPersistentDialog, which closes it and then tells the registered
 * listener. The parcel holds the title, then the state, and subclasses append their own fields
 * after calling super.
 */
package com.mibetro.common.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;

public abstract class AbstractPersistentDialog<ActivityT extends MibetroActivity>
        implements MibetroParcelable {
    private final String _title;
    /**
     * Null unless given through setDialogState or read from a parcel; createDialog restores it
     * only when present.
     */
    private Bundle _dialogState;

    private OnDismissListener _onDismissListener;

    public interface OnDismissListener {
        void onDismiss(AbstractPersistentDialog dialog);
    }

    public abstract Dialog createDialogInstance(ActivityT activity);

    public AbstractPersistentDialog(String title) {
        _title = title;
    }


    public Dialog createDialog(ActivityT activity) {
        Dialog dialog = createDialogInstance(activity);
        if (_title != null) {
            dialog.setTitle(_title);
        }
        if (_dialogState != null) {
            dialog.onRestoreInstanceState(_dialogState);
        }
        return dialog;
    }

    public final String getTitle() {
        return _title;
    }

    public void setDialogState(Bundle dialogState) {
        _dialogState = dialogState;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        _onDismissListener = listener;
    }

    public void dismissPersistentDialog(DialogInterface dialogBase) {
        dialogBase.dismiss();
        // setOnDismissListener must have been called before this runs.
        _onDismissListener.onDismiss(this);
    }

    // parcelable

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeString(_title);
        writer.writeBundle(_dialogState);
    }

    public AbstractPersistentDialog(ParcelReader reader) {
        _title = reader.readString();
        _dialogState = reader.readBundle();
    }
}
