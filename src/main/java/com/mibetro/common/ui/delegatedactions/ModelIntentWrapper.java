/*
 * Parcelable action that defers to a selection-list model: when run, it asks the model to show its
 * first activity from the given activity. The model is the whole state and is written and read as
 * a MibetroParcelable, so whatever the model needs to start its UI must survive that round trip.
 */
package com.mibetro.common.ui.delegatedactions;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.core.BaseActivity;

public class ModelIntentWrapper
        implements ParcelableDelegatedUIAction<BaseActivity> {

    //---------------------------------------------------------------------------
    //	Fields
    //---------------------------------------------------------------------------
    private final String TAG = getClass().getSimpleName();
    private OnlineSelectionListModel _model;

    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public ModelIntentWrapper(OnlineSelectionListModel model) {
        _model = model;
    }

    //---------------------------------------------------------------------------
    //	Methods
    //---------------------------------------------------------------------------
    //вызов активити
    public void showUI(BaseActivity activity) {
        // All UI work, including which activity opens, is decided by the model; this wrapper adds
        // nothing to the call.
        _model.showFirstActivity(activity);
    }

    @Override
    public String toString() {
        // Includes the model's own toString, so the log output is only as detailed as the model
        // makes it.
        return "ModelIntentWrapper{" +
                "_model=" + _model +
                '}';
    }

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    private ModelIntentWrapper(ParcelReader reader) {
        _model = reader.readMibetroParcelable();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        writer.writeMibetroParcelable(_model);
    }
}
