/*
 * Base for typed text fields: createUI shows the default layout and keeps its EditText,
 * fillDataHolder copies that text into the holder, and onFillUI copies it back. Subclasses call
 * super.createUI before adjusting getInput, which is null until then.
 */
package com.mibetro.ui.customfields.fields;

import com.mibetro.common.ui.controls.EditText;
import com.mibetro.ui.customfields.CustomFieldActivity;

/**
 * Basic class for all field typed "simple-text"
 */
public abstract class SimpleTextField implements CustomField {
    private EditText _input;

    public void createUI(final CustomFieldActivity customFieldActivity) {
        customFieldActivity.setContentView(com.mibetro.devbrand.R.layout.custom_field_default);
        _input = (EditText) customFieldActivity.findViewById(com.mibetro.devbrand.R.id.custom_field_input);
    }

    public void fillDataHolder(CustomFieldActivity.DataHolder dataHolder) {
        dataHolder.setValue(_input.getStringValue());
    }

    public EditText getInput() {
        return _input;
    }

    public void onFillUI(CustomFieldActivity.DataHolder dataHolder) {
        _input.setText(dataHolder.getValue());
    }
}
