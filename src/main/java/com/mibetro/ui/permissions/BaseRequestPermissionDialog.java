/*
 * Base of the permission dialogs: a persistent alert titled with the permission-denied string and
 * a message chosen by the subclass, holding the PermissionRequest it was shown for. Subclasses add
 * their own buttons and call addCancelDialogButton for the shared Cancel button. The request
 * travels with the dialog when the dialog is written to and read from a parcel.
 */
package com.mibetro.ui.permissions;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.dialogs.DialogButton;
import com.mibetro.common.ui.dialogs.PersistentAlertDialog;
import com.mibetro.devbrand.R;

import java.util.List;

public abstract class BaseRequestPermissionDialog<ActivityT extends AppCompatActivity & MibetroActivity> extends PersistentAlertDialog<ActivityT> {

    private final PermissionRequest<ActivityT> _permissionRequest;

    @SuppressWarnings("WeakerAccess")
    public BaseRequestPermissionDialog(Context context, PermissionRequest<ActivityT> permissionRequest, int messageResId) {
        super(context.getString(R.string.Cmn_DlgTitle_PermissionDenied), context.getString(messageResId));
        _permissionRequest = permissionRequest;
    }

    @SuppressWarnings("WeakerAccess")
    public void addCancelDialogButton(Context context, List<DialogButton<? super ActivityT>> dialogButtons) {
        dialogButtons.add(new DialogButton<ActivityT>("Cancel") {
            @Override
            public void onClick(ActivityT activity) {
                MibetroActivity mibetroActivity = activity;
                // Passes the permission's request code to the activity before any denied action
                // runs; the denied action is optional and is skipped when null.
                mibetroActivity.removePermissionRequest(_permissionRequest.getPermission().getRequestCode());
                if (_permissionRequest.getPermissionDeniedAction() != null) {
                    _permissionRequest.getPermissionDeniedAction().onAction(activity);
                }
            }
        });
    }

    public Permission getPermission() {
        return _permissionRequest.getPermission();
    }

    public PermissionRequest<ActivityT> getPermissionRequest() {
        return _permissionRequest;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeMibetroParcelable(_permissionRequest);
    }

    /**
     * Reads in the order writeToParcel writes: the base dialog state first, then the request.
     */
    public BaseRequestPermissionDialog(ParcelReader reader) {
        super(reader);
        _permissionRequest = reader.readMibetroParcelable();
    }
}
