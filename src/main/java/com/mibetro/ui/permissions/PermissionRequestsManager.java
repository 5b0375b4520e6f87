/*
 * Tracks pending permission requests and finishes them when Android reports back. Results from the
 * system prompt come in through handleRequestPermissionsResult, which trusts the first grant
 * result. Returns from the app settings screen come in through handleActivityResult, which
 * rechecks the live grant state. Both return false for an unknown code and otherwise hand off to
 * handleResult. A granted request runs its action and is removed, while a denied one stays in the
 * map so a later dialog, settings visit or retry can still find it.
 */
package com.mibetro.ui.permissions;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;

import java.util.HashMap;

/**
 * Keeps pending permission requests, keyed by the request code of their permission.
 */
public class PermissionRequestsManager<ActivityT extends AppCompatActivity & MibetroActivity> implements MibetroParcelable {

    private final HashMap<Integer, PermissionRequest<ActivityT>> _permissionRequests;

    public PermissionRequestsManager() {
        _permissionRequests = new HashMap<>();
    }

    private void handleResult(final ActivityT activity, final PermissionRequest<ActivityT> permissionRequest, boolean granted) {
        if (granted) {
            permissionRequest.getPermissionGrantedAction().onAction(activity);
            _permissionRequests.remove(permissionRequest.getPermission().getRequestCode());
        } else {
            // After a denial, Android offers no rationale once further prompts are blocked, so the
            // permission is then recorded as denied forever.
            if (!shouldShowRequestPermissionRationale(activity, permissionRequest.getPermission().getPermissions())) {
                activity.getContext().getPrefManager().setPermissionForeverDenied(permissionRequest.getPermission(), true);
            }
            // Example: DIALOG_SKIP_DENIED_FOREVER with a denied action runs that action and shows
            // nothing; REQUEST_INSTANTLY, or any mode without a denied action, falls through to a
            // dialog.
            if (permissionRequest.getRequestMode() != PermissionRequestMode.REQUEST_INSTANTLY &&
                    permissionRequest.getPermissionDeniedAction() != null) {
                permissionRequest.getPermissionDeniedAction().onAction(activity);
            } else {
                // This is the same check as above, so the settings dialog appears exactly when the
                // forever-denied flag was just set.
                if (shouldShowRequestPermissionRationale(activity, permissionRequest.getPermission().getPermissions())) {
                    activity.showDialog(new RequestPermissionDialog<>(activity, permissionRequest));
                } else {
                    activity.showDialog(new ShowAppSettingsDialog<>(activity, permissionRequest));
                }
            }
        }
    }

    /**
     * True only when every name has a rationale; an empty array gives true.
     */
    public static <ActivityT extends AppCompatActivity & MibetroActivity> boolean shouldShowRequestPermissionRationale(ActivityT activity, String[] permissions) {
        for (String permission : permissions) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    public void addRequest(PermissionRequest permissionRequest) {
        _permissionRequests.put(permissionRequest.getPermission().getRequestCode(), permissionRequest);
    }

    public boolean handleActivityResult(ActivityT activity, int requestCode) {
        PermissionRequest<ActivityT> permissionRequest = _permissionRequests.get(requestCode);
        if (permissionRequest != null) {
            handleResult(activity, permissionRequest, permissionRequest.getPermission().isGranted(activity));
            return true;
        }
        return false;
    }

    public boolean handleRequestPermissionsResult(ActivityT activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest<ActivityT> permissionRequest = _permissionRequests.get(requestCode);
        if (permissionRequest != null) {
            // Only the first grant result counts, so for LOCATION the coarse result decides; an
            // empty array, as from an interrupted prompt, counts as denied.
            handleResult(activity, permissionRequest,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return true;
        }
        return false;
    }

    public void removeRequest(int requestCode) {
        _permissionRequests.remove(requestCode);
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeMibetroParcelableHashMap(_permissionRequests);
    }

    private PermissionRequestsManager(ParcelReader reader) {
        _permissionRequests = reader.readMibetroParcelableHashMap();
    }
}
