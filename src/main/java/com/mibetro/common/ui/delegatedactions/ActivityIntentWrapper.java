/*
 * Deferred start of an activity: holds an intent, an optional target activity class and a request
 * code, and starts the activity for result when showUI is called with a live activity.
 * wrapperWithMergedData builds a new wrapper whose intent is a copy of this one, enriched with the
 * extras and data of a result intent, and leaves this wrapper's intent as it was. The wrapper can
 * also be written to and read from a parcel.
 */
package com.mibetro.common.ui.delegatedactions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;

public class ActivityIntentWrapper
        implements ParcelableDelegatedUIAction<BaseActivity> {

    //---------------------------------------------------------------------------
    //	Fields
    //---------------------------------------------------------------------------
    private final String TAG = getClass().getSimpleName();
    private final Intent _intent;
    private final int _requestCode;
    /**
     * Null when the wrapper is built from an intent and a request code only; the intent's own
     * target is then used unchanged.
     */
    private Class<? extends Activity> _clazz;

    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public ActivityIntentWrapper(Intent intent) {
        // Without a request code, the BaseActivity placeholder code is used.
        this(intent, BaseActivity.START_ACTIVITY_FAKE_REQUEST_CODE);
    }

    public ActivityIntentWrapper(Intent intent, Class<? extends Activity> clazz) {
        this(intent, clazz, BaseActivity.START_ACTIVITY_FAKE_REQUEST_CODE);
    }

    public ActivityIntentWrapper(Intent intent, Class<? extends Activity> clazz, int requestCode) {
        _intent = intent;
        _clazz = clazz;
        _requestCode = requestCode;
    }

    public ActivityIntentWrapper(Intent intent, int requestCode) {
        _intent = intent;
        _requestCode = requestCode;
    }

    //---------------------------------------------------------------------------
    //	Properties
    //---------------------------------------------------------------------------
    public int getRequestCode() {
        return _requestCode;
    }

    public boolean isEmptyRequestCode() {
        // True only for a request code of exactly -1.
        return _requestCode == -1;
    }

    //---------------------------------------------------------------------------
    //	Methods
    //---------------------------------------------------------------------------
    //вызов активити
    public void showUI(BaseActivity activity) {
        if (_clazz != null) {
            // Sets the explicit target on the stored intent itself, so the first showUI call
            // changes the wrapped intent.
            _intent.setClass(activity, _clazz);
        }
        activity.startActivityForResult(_intent, _requestCode);
    }

    @Override
    public String toString() {
        return "ActivityIntentWrapper{" +
                "_intent=" + _intent +
                "_clazz=" + (_clazz != null ? _clazz.getSimpleName() : null) +
                ", _requestCode=" + _requestCode + '}';
    }

    public ActivityIntentWrapper wrapperWithMergedData(Intent resultIntent) {
        // Copies the stored intent so the merge does not alter this wrapper's intent.
        Intent newIntent = new Intent(_intent);
        if (resultIntent != null) {
            Log.i(TAG, "Result extras " + Tools.getExtrasInfoForLog(resultIntent));
            if (resultIntent.getExtras() != null) {
                // Result extras are added on top of the copied ones, so a key present in both ends
                // up with the result's value.
                newIntent.putExtras(resultIntent.getExtras());
                Log.d(TAG, "Merged extras: " + Tools.getExtrasInfoForLog(newIntent));
            } else {
                Log.d(TAG, "Merged extras: resultIntent extras is empty");
            }
            Uri data = resultIntent.getData();
            if (data != null) {
                // Data is taken from the result only when the stored intent has none; if both
                // carry data, the merge fails with IllegalStateException rather than picking one.
                if (_intent.getData() == null) {
                    newIntent.setData(data);
                } else {
                    throw new IllegalStateException("Failed to merge intents: both resultIntent and _intent has non-empty data");
                }
            }
        }
        // Keeps the same target class and request code, so a null resultIntent yields a plain
        // copy.
        return _clazz == null
                ? new ActivityIntentWrapper(newIntent, _requestCode)
                : new ActivityIntentWrapper(newIntent, _clazz, _requestCode);
    }

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    private ActivityIntentWrapper(ParcelReader reader) {
        _intent = reader.readParcelable();
        _clazz = (Class<? extends Activity>) reader.readSerializable();
        _requestCode = reader.readInt();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Writes the intent, then the class, then the request code, and the reader constructor
        // reads them back in this order.
        writer.writeParcelable(_intent, 0);
        writer.writeSerializable(_clazz);
        writer.writeInt(_requestCode);
    }
}
