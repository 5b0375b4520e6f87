/*
 * Two-button confirmation: the first button runs a parcelable activity action, and the second only
 * dismisses. The labels default to OK and Cancel. They can be replaced through chained setters or
 * switched to Yes and No, and they are parcelled with the action so a recreated dialog keeps them.
 */
package com.mibetro.common.ui.dialogs;

import android.content.Context;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.ParcelableActivityAction;

import java.util.List;

public class OkCancelDialog<ActivityT extends MibetroActivity> extends PersistentAlertDialog<ActivityT> {
    private final static String DEFAULT_OK_NAME = "OK";
    private final static String DEFAULT_CANCEL_NAME = "Cancel";

    private String _okName = DEFAULT_OK_NAME;
    private String _cancelName = DEFAULT_CANCEL_NAME;

    /**
     * Run with the host activity when the first button is clicked.
     */
    private final ParcelableActivityAction<? super ActivityT> _activityAction;

    public OkCancelDialog(String message,
                          ParcelableActivityAction<? super ActivityT> activityAction) {
        super(message);
        _activityAction = activityAction;
    }


    @Override
    public void createDialogButtons(Context context,
                                    List<DialogButton<? super ActivityT>> buttons) {
        // When Tools.isEmpty reports the OK name empty, the default label is used instead. The
        // cancel name is used exactly as set, with no such fallback.
        String okName = Tools.isEmpty(_okName) ? DEFAULT_OK_NAME : _okName;

        buttons.add(new DialogButton<ActivityT>(okName) {
            @Override
            public void onClick(ActivityT activity) {
                _activityAction.onAction(activity);
            }
        });

        // A DismissButton here also makes the dialog cancellable with back, through
        // PersistentAlertDialog.isCancellable.
        buttons.add(new DialogButton.DismissButton(_cancelName));
    }

    /**
     * Null is rejected up front, so the label is never null. Returns this for chaining, e.g. new
     * OkCancelDialog(msg, action).setOkName("Delete").setCancelName("Keep").
     */
    public OkCancelDialog<ActivityT> setCancelName(String cancelName) {
        if (cancelName == null) {
            throw new IllegalArgumentException("cancelName is null");
        }
        _cancelName = cancelName;
        return this;
    }

    public OkCancelDialog<ActivityT> setOkName(String okName) {
        if (okName == null) {
            throw new IllegalArgumentException("okName is null");
        }
        _okName = okName;
        return this;
    }

    /**
     * Sets both labels at once; unlike the setters it does not return this.
     */
    public void setYesNoStyle() {
        _okName = DialogButton.YES_LABEL;
        _cancelName = DialogButton.NO_LABEL;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);

        // Order must match the reading constructor: parent fields, action, OK name, cancel name.
        // The action must itself be a MibetroParcelable to survive recreation.
        writer.writeMibetroParcelable(_activityAction);
        writer.writeString(_okName);
        writer.writeString(_cancelName);
    }

    @SuppressWarnings("unchecked")
    private OkCancelDialog(ParcelReader reader) {
        super(reader);

        _activityAction = (ParcelableActivityAction) reader.readMibetroParcelable();
        _okName = reader.readString();
        _cancelName = reader.readString();
    }
}
