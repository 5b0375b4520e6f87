/*
 * A text field whose length limit and multi-line layout both depend on the limit passed to the
 * constructor.
 */
package com.mibetro.ui.customfields.fields;

import android.text.InputFilter;
import android.view.Gravity;
import android.widget.TextView;

import com.mibetro.common.ui.controls.NewLineAwareLengthInputFilter;
import com.mibetro.ui.customfields.CustomFieldActivity;

public class StringField extends SimpleTextField {
    private final int _maxLength;

    public StringField(int maxLength) {
        _maxLength = maxLength;
    }

    @Override
    public void createUI(CustomFieldActivity customFieldActivity) {
        super.createUI(customFieldActivity);
        TextView input = getInput();
        // A limit of zero or below installs no length filter at all.
        if (_maxLength > 0) {
            input.setFilters(new InputFilter[]{new NewLineAwareLengthInputFilter(_maxLength)});
        }
        // long texts get a multi-line input
        if (_maxLength >= 200) {
            // For example, a limit of 255 gets both the filter and a box of at least five lines
            // with text anchored top-left, while a limit of 50 gets only the filter.
            input.setSingleLine(false);
            input.setMinLines(5);
            input.setGravity(Gravity.TOP | Gravity.LEFT);
        }
    }

}
