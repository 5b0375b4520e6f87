/*
 * Parcelable action that, when run, finishes the given activity with an OK result carrying the
 * stored intent. That intent is held from construction and is the only state written to or read
 * from the parcel.
 */
package com.mibetro.common.ui.delegatedactions;

import android.content.Intent;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.core.BaseActivity;

public class FinishDelegatedUIAction
        implements ParcelableDelegatedUIAction<BaseActivity> {

    //---------------------------------------------------------------------------
    //	Fields
    //---------------------------------------------------------------------------
    private final Intent _data;

    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public FinishDelegatedUIAction(Intent data) {
        _data = data;
    }

    //---------------------------------------------------------------------------
    //	Methods
    //---------------------------------------------------------------------------
    public void showUI(BaseActivity activity) {
        // The same intent instance is handed over on every call, so running the action twice
        // passes the same data both times.
        activity.finishWithOK(_data);
    }

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    private FinishDelegatedUIAction(ParcelReader reader) {
        _data = reader.readParcelable();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        // Written with flags 0 and read back by the private reader constructor.
        writer.writeParcelable(_data, 0);
    }

}
