/*
 * A filter shown as a labeled field with an arrow, whose value is edited on another screen through
 * a UIFilterEditor. Tapping the field asks the editor for a delegated action and shows it with
 * this filter's request code. When a result comes back, handleEditResult passes it to the editor
 * only if the code matches. The request code is created lazily and kept in the bundle, so it stays
 * the same across recreation, and fillUI writes getValue into the field.
 */
package com.mibetro.common.ui.filters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.utils.UniqueIdGenerator;

import java.util.List;

public abstract class SimpleUIFilterWithEditor<FilterT extends UIFilterEditor> extends SimpleUIFilter implements UIFilterWithEditor {

    private final FilterT _filterEditor;
    private DefaultFieldLayout _uiView;
    /**
     * Null until first needed; boxed so that a code not yet generated can be told apart from any
     * id.
     */
    private Integer _requestCode = null;
    private static final String REQUEST_CODE_STATE_KEY = "requestCode";

    public SimpleUIFilterWithEditor(String label, FilterT filterEditor, String xmlAttrName) {
        super(label, xmlAttrName);
        _filterEditor = filterEditor;
    }

    /**
     * Generates a global id once and then reuses it, so the code sent with the edit request
     * matches the one checked in handleEditResult.
     */
    private int getRequestCode(){
        if(_requestCode == null){
            _requestCode = UniqueIdGenerator.generateNextGlobalId();
        }
        return _requestCode;
    }

    /*** SimpleUIFilter ***/

    @Override
    public final View createFilterView(BaseActivity activity, LayoutInflater layoutInflater) {
        _uiView = new DefaultFieldLayout(activity);
        _uiView.setLabel(getLabel());
        _uiView.setOnClickListenerAndArrow(createViewClickListener(activity));
        return _uiView;
    }

    /*** UIFilterWithEditor ***/

    public final View.OnClickListener createViewClickListener(final BaseActivity activity) {
        return new SafeClickListener() {
            @Override
            public void handle() {
                // Taken at tap time, so a code restored from the bundle is reused rather than
                // replaced.
                final int requestCode = getRequestCode();
                DelegatedUIAction delegatedUIAction = _filterEditor.createFutureEditActionWrapper(SimpleUIFilterWithEditor.this, activity, requestCode);
                delegatedUIAction.showUI(activity);
            }
        };
    }

    @Override
    public final void detachUI() {
        super.detachUI();
        _uiView = null;
    }

    @Override
    public final void fillUI() {
        // Needs createUI to have run and detachUI not to have run since, because the field is
        // dereferenced.
        _uiView.setValue(getValue());
    }

    @Override
    public final boolean handleEditResult(int requestCode, Intent data) {
        // Returns true only for this filter's code, after the editor has applied the result; any
        // other code is left alone and gives false.
        if (getRequestCode() == requestCode) {
            _filterEditor.handleEditResult(this, data);
            return true;
        }
        return false;
    }

    @Override
    public void readStateFromBundle(BundleReader reader) {
        super.readStateFromBundle(reader);
        // If the stored value is null, a new code is generated on next use.
        _requestCode = (Integer) reader.getSerializable(REQUEST_CODE_STATE_KEY);
    }

    @Override
    public final void validate(List<ValidationResult> validationList) {
        super.validate(validationList);
    }

    @Override
    public void writeStateToBundle(BundleWriter writer) {
        super.writeStateToBundle(writer);
        // Written even when null, matching the read in readStateFromBundle.
        writer.putSerializable(REQUEST_CODE_STATE_KEY, _requestCode);
    }

    public abstract String getValue();

    @Override
    public final void readFromUI() {
        //The value is edited in a separate screen, nothing to read here
    }
}
