/*
 * Dialog shown after a denial while Android still offers a rationale, using the permission's
 * request-permission message. Its Grant button asks the activity to request the same permission
 * again with the original actions, and Cancel comes from the base class.
 */
package com.mibetro.ui.permissions;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.ParcelableActivityAction;
import com.mibetro.common.ui.dialogs.DialogButton;
import com.mibetro.devbrand.R;

import java.util.List;

public class RequestPermissionDialog<ActivityT extends AppCompatActivity & MibetroActivity> extends BaseRequestPermissionDialog<ActivityT> {
    public RequestPermissionDialog(Context context, PermissionRequest<ActivityT> permissionRequest) {
        super(context, permissionRequest, permissionRequest.getPermission().getRequestPermissionMsgResId());
    }

    @Override
    public void createDialogButtons(Context context, List<DialogButton<? super ActivityT>> dialogButtons) {
        dialogButtons.add(new DialogButton<ActivityT>(context.getString(R.string.Cmn_DlgBtn_Grant)) {
            @Override
            public void onClick(ActivityT activity) {
                // Forces REQUEST_INSTANTLY so a further denial leads to another dialog instead of
                // the denied action; the raw casts drop the wildcard types of the stored actions.
                activity.checkRequestPermissionForAction(
                        getPermissionRequest().getPermission(),
                        (ParcelableActivityAction) getPermissionRequest().getPermissionGrantedAction(),
                        (ParcelableActivityAction) getPermissionRequest().getPermissionDeniedAction(),
                        PermissionRequestMode.REQUEST_INSTANTLY
                );
            }
        });
        addCancelDialogButton(context, dialogButtons);
    }

    /**
     * Rebuilt from a parcel by the base reader constructor, which restores the request.
     */
    private RequestPermissionDialog(ParcelReader reader) {
        super(reader);
    }
}
