/*
 * Base for work-order actions that run after a GPS check. performAction records the location, then
 * either runs the action or asks first in an OK/Cancel dialog that uses this object as its confirm
 * action. Confirming calls onAction, which sends the message through the subclass's
 * performWoAction and may finish the activity. Every field is parcelled, so the action is kept
 * until the dialog is answered.
 */
package com.mibetro.ui.wo.action;

import android.location.Location;

import com.mibetro.common.Log;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.SimpleActivityAction;

public abstract class WOActionWithGpsCheck extends SimpleActivityAction<BaseActivity> {
    public abstract void performWoAction(BaseActivity baseActivity, StorageId woId, Location location);

    private static final String TAG = WOActionWithGpsCheck.class.getName();

    /**
     * flag described if to ask user before performing action or not
     */
    private final boolean _showSuccessQuestion;
    /**
     * name of action, it's used in the confirmation dialog
     */
    private final String _actionName;
    private final StorageId _woId;
    private Location _location;
    private final boolean _isPrimaryAction;

    public WOActionWithGpsCheck(StorageId woId, boolean primaryAction, String actionName, boolean showSuccessQuestion) {
        _showSuccessQuestion = showSuccessQuestion;
        _actionName = actionName;
        _woId = woId;
        _isPrimaryAction = primaryAction;
    }

    /**
     * Finishes the activity only when the action both asks a question and is primary;
     * CompleteAction asks no question, so it leaves the screen open.
     */
    private void doActionAndNavigate(BaseActivity activity) {
        performWoAction(activity, _woId, _location);
        if (_showSuccessQuestion && _isPrimaryAction) {
            activity.finish();
        }
    }

    public final boolean isPrimaryAction() {
        return _isPrimaryAction;
    }

    public final void performAction(BaseActivity activity, WOActionGpsCheckResult checkResult, Location gpsLocation) {
        // Stored before any dialog appears, so the location is parcelled with this object and
        // still available when onAction runs.
        _location = gpsLocation;
        Log.i(TAG, "performAction '" + _actionName + "', checkResult = " + checkResult + " with location = " + gpsLocation);
        // Java binds && tighter than ||, so the dialog always appears when a question is wanted;
        // otherwise it appears only for NO_LOCATION or FAR. With no question and FAR, the text is
        // the FAR message, the action name and "?"; with NEAR the action runs at once.
        if (_showSuccessQuestion || (WOActionGpsCheckResult.NEAR != checkResult) && WOActionGpsCheckResult.SERVER_SIDE_VALIDATION != checkResult) {
            activity.showOkCancelDialog(checkResult.getUiMessage() + " " + _actionName + "?", this);
        } else {
            doActionAndNavigate(activity);
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeBool(_showSuccessQuestion);
        parcelWriter.writeString(_actionName);
        parcelWriter.writeSerializable(_woId);
        parcelWriter.writeParcelable(_location, 0);
        parcelWriter.writeBool(_isPrimaryAction);
    }

    @Override
    public void onAction(BaseActivity baseActivity) {
        doActionAndNavigate(baseActivity);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing only one side
     * breaks restoring.
     */
    public WOActionWithGpsCheck(ParcelReader parcelReader) {
        super(parcelReader);
        _showSuccessQuestion = parcelReader.readBool();
        _actionName = parcelReader.readString();
        _woId = (StorageId) parcelReader.readSerializable();
        _location = parcelReader.readParcelable();
        _isPrimaryAction = parcelReader.readBool();
    }
}
