/*
 * Bundles what one pending permission request needs to finish: which Permission, the action to run
 * once it is granted, an optional action for a denial, and the mode that decides how a denial is
 * handled. The fields are final and are written and read back in the same order.
 */
package com.mibetro.ui.permissions;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.ParcelableActivityAction;

@SuppressWarnings("unused")
public class PermissionRequest<ActivityT extends AppCompatActivity & MibetroActivity> implements MibetroParcelable {

    private final Permission _permission;
    /**
     * Must not be null: PermissionRequestsManager calls it without a check when the permission is
     * granted.
     */
    private final ParcelableActivityAction<? super ActivityT> _permissionGrantedAction;
    /**
     * May be null; the Cancel button and PermissionRequestsManager both check before calling it.
     */
    private final ParcelableActivityAction<? super ActivityT> _permissionDeniedAction;
    /**
     * REQUEST_INSTANTLY answers a denial with a dialog; the other modes run the denied action when
     * one exists.
     */
    private final PermissionRequestMode _requestMode;

    @SuppressWarnings("WeakerAccess")
    public PermissionRequest(Permission permission, ParcelableActivityAction<? super ActivityT> permissionGrantedAction, @Nullable ParcelableActivityAction<? super ActivityT> permissionDeniedAction, PermissionRequestMode requestMode) {
        _permission = permission;
        _permissionGrantedAction = permissionGrantedAction;
        _permissionDeniedAction = permissionDeniedAction;
        _requestMode = requestMode;
    }

    public Permission getPermission() {
        return _permission;
    }

    @Nullable
    public ParcelableActivityAction<? super ActivityT> getPermissionDeniedAction() {
        return _permissionDeniedAction;
    }

    public ParcelableActivityAction<? super ActivityT> getPermissionGrantedAction() {
        return _permissionGrantedAction;
    }

    public PermissionRequestMode getRequestMode() {
        return _requestMode;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeMibetroParcelable(_permission);
        writer.writeMibetroParcelable(_permissionGrantedAction);
        writer.writeMibetroParcelable(_permissionDeniedAction);
        writer.writeSerializable(_requestMode);
    }

    private PermissionRequest(ParcelReader reader) {
        _permission = reader.readMibetroParcelable();
        _permissionGrantedAction = reader.readMibetroParcelable();
        _permissionDeniedAction = reader.readMibetroParcelable();
        _requestMode = reader.readSerializable();
    }
}
