/*
 * Describes each permission the app asks for as a fixed instance: the Android permission names
 * requested together, the request code that ties system callbacks back to a pending request, a
 * message for asking again, one for sending the user to settings, and a preferences key. Both
 * constructors are private, so instances come only from the constants or from the reader
 * constructor, which builds a new object rather than returning the constant. isGranted checks the
 * live grant state, and the fields are written and read back in one fixed order.
 */
package com.mibetro.ui.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.devbrand.R;
import com.mibetro.ui.RequestCodes;

@SuppressWarnings("WeakerAccess")
public class Permission implements MibetroParcelable {
    private final String[] _permissions;
    /**
     * PermissionRequestsManager keys its map by this code and the settings screen is started with
     * it, so a second request with the same code replaces the first.
     */
    private final int _requestCode;
    /**
     * Message of RequestPermissionDialog, which is shown while Android still offers a rationale.
     */
    private final int _requestPermissionMsgResId;
    /**
     * Message of ShowAppSettingsDialog, shown once no rationale is offered.
     */
    private final int _permissionRequiredMsgResId;
    private final String _preferencesKey;

    private static final String CAMERA_PREF_KEY = "CAMERA";
    private static final String WRITE_EXTERNAL_STORAGE_PREF_KEY = "WRITE_EXTERNAL_STORAGE";
    private static final String LOCATION_PREF_KEY = "LOCATION";
    private static final String BACKGROUND_LOCATION_PREF_KEY = "BACKGROUND_LOCATION";
    private static final String CONTACTS_PREF_KEY = "CONTACTS";
    private static final String POST_NOTIFICATION_PREF_KEY = "POST_NOTIFICATION";

    public static final Permission CAMERA = new Permission(
        new String[]{Manifest.permission.CAMERA},
        RequestCodes.CAMERA_PERMISSION,
        R.string.Cmn_DlgMsg_CameraPermissionRequired,
        R.string.Cmn_DlgMsg_CameraPermissionRequiredSettings,
        CAMERA_PREF_KEY
    );

    public static final Permission WRITE_EXTERNAL_STORAGE = new Permission(
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        RequestCodes.WRITE_EXTERNAL_STORAGE_PERMISSION,
        R.string.Cmn_DlgMsg_StoragePermissionRequired,
        R.string.Cmn_DlgMsg_StoragePermissionRequiredSettings,
        WRITE_EXTERNAL_STORAGE_PREF_KEY
    );

    /**
     * Both location names form one request: isGranted and the rationale check need every name to
     * pass, so coarse granted with fine denied counts as not granted.
     */
    public static final Permission LOCATION = new Permission(
        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
        RequestCodes.LOCATION_PERMISSION,
        R.string.Cmn_DlgMsg_LocationPermissionRequired,
        R.string.Cmn_DlgMsg_LocationPermissionRequiredSettings,
        LOCATION_PREF_KEY
    );

    public static final Permission BACKGROUND_LOCATION = new Permission(
        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
        RequestCodes.BACKGROUND_LOCATION_PERMISSION,
        R.string.Cmn_DlgMsg_BackgroundLocationPermissionRequired,
        R.string.Cmn_DlgMsg_BackgroundLocationPermissionRequiredSettings,
        BACKGROUND_LOCATION_PREF_KEY
    );

    public static final Permission CONTACTS = new Permission(
        new String[]{Manifest.permission.READ_CONTACTS},
        RequestCodes.CONTACTS_PERMISSION,
        R.string.Cmn_DlgMsg_ContactsPermissionRequired,
        R.string.Cmn_DlgMsg_ContactsPermissionRequiredSettings,
        CONTACTS_PREF_KEY
    );

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final Permission POST_NOTIFICATION = new Permission(
        new String[]{Manifest.permission.POST_NOTIFICATIONS},
        RequestCodes.POST_NOTIFICATION_PERMISSION,
        R.string.Cmn_DlgMsg_PostNotificationPermissionRequired,
        R.string.Cmn_DlgMsg_PostNotificationPermissionRequiredSetting,
        POST_NOTIFICATION_PREF_KEY
    );

    private Permission(String[] permissions, int requestCode, int requestPermissionMsgResId,
                       int permissionRequiredMsgResId, String preferencesKey) {
        _permissions = permissions;
        _requestCode = requestCode;
        _requestPermissionMsgResId = requestPermissionMsgResId;
        _permissionRequiredMsgResId = permissionRequiredMsgResId;
        _preferencesKey = preferencesKey;
    }

    public int getPermissionRequiredMsgResId() {
        return _permissionRequiredMsgResId;
    }

    public String[] getPermissions() {
        return _permissions;
    }

    public String getPreferencesKey() {
        return _preferencesKey;
    }

    public int getRequestCode() {
        return _requestCode;
    }

    public int getRequestPermissionMsgResId() {
        return _requestPermissionMsgResId;
    }

    /**
     * Stops at the first name that is not granted; an empty names array would return true.
     */
    public boolean isGranted(Context context) {
        for (String permission: _permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Field order here must match the reader constructor below, or every later field would be read
     * into the wrong slot.
     */
    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeStringArray(_permissions);
        writer.writeInt(_requestCode);
        writer.writeInt(_requestPermissionMsgResId);
        writer.writeInt(_permissionRequiredMsgResId);
        writer.writeString(_preferencesKey);
    }

    private Permission(ParcelReader reader) {
        _permissions = reader.readStringArray();
        _requestCode = reader.readInt();
        _requestPermissionMsgResId = reader.readInt();
        _permissionRequiredMsgResId = reader.readInt();
        _preferencesKey = reader.readString();
    }
}
