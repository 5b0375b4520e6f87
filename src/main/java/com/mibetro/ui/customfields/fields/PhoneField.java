/*
 * A text field for phone numbers that uses the phone keyboard type and a
 * NewLineAwareLengthInputFilter built with 20; setFilters replaces the input's filter list rather
 * than adding to it.
 */
package com.mibetro.ui.customfields.fields;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.TextView;

import com.mibetro.common.ui.controls.NewLineAwareLengthInputFilter;
import com.mibetro.ui.customfields.CustomFieldActivity;

public class PhoneField extends SimpleTextField {
	@Override
	public void createUI(CustomFieldActivity customFieldActivity) {
		super.createUI(customFieldActivity);
		TextView input = getInput();
		input.setFilters(new InputFilter[] { new NewLineAwareLengthInputFilter(20) });
		input.setInputType(InputType.TYPE_CLASS_PHONE);
	}
}
