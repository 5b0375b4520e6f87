/*
 * A text field for signed decimal numbers with a numeric keyboard. Its DecimalInputFilter gets 4
 * as the second argument, the same scale the handlers pass to normalizeDecimalValue for FLOAT
 * values.
 */
package com.mibetro.ui.customfields.fields;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.TextView;

import com.mibetro.common.ui.inputfilters.DecimalInputFilter;
import com.mibetro.ui.customfields.CustomFieldActivity;

public class FloatField extends SimpleTextField {
	public void createUI(final CustomFieldActivity customFieldActivity) {
		super.createUI(customFieldActivity);
		final TextView input = getInput();
		input.setFilters(new InputFilter[] { new DecimalInputFilter(11, 4, true) });
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setSelectAllOnFocus(true);
	}
}
