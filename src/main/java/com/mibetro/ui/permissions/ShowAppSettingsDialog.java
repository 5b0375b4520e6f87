/*
 * Dialog shown once Android offers no rationale, using the permission's settings message. Its App
 * info button opens this app's details page in system settings, and Cancel comes from the base
 * class.
 */
package com.mibetro.ui.permissions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.dialogs.DialogButton;
import com.mibetro.devbrand.R;

import java.util.List;

public class ShowAppSettingsDialog<ActivityT extends AppCompatActivity & MibetroActivity> extends BaseRequestPermissionDialog<ActivityT> {

    public ShowAppSettingsDialog(Context context, PermissionRequest<ActivityT> permissionRequest) {
        super(context, permissionRequest, permissionRequest.getPermission().getPermissionRequiredMsgResId());
    }

    @Override
    public void createDialogButtons(Context context, List<DialogButton<? super ActivityT>> dialogButtons) {
        dialogButtons.add(new DialogButton<ActivityT>(context.getString(R.string.Cmn_DlgBtn_AppInfo)) {
            @Override
            public void onClick(ActivityT activity) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package-scheme URI naming this app selects its own details page.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                // Started with the permission's request code, the key under which
                // PermissionRequestsManager holds the request, so handleActivityResult can find it
                // and recheck the grant on return.
                activity.startActivityForResult(intent, getPermissionRequest().getPermission().getRequestCode());
            }
        });
        addCancelDialogButton(context, dialogButtons);
    }

    private ShowAppSettingsDialog(ParcelReader reader) {
        super(reader);
    }
}
