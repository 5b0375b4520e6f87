/*
 * A text field for signed decimal amounts, set up like FloatField except that DecimalInputFilter
 * gets 2 as its second argument, matching the scale of 2 the handlers use for MONEY.
 */
package com.mibetro.ui.customfields.fields;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.TextView;

import com.mibetro.common.ui.inputfilters.DecimalInputFilter;
import com.mibetro.ui.customfields.CustomFieldActivity;

public class MoneyField extends SimpleTextField {
	@Override
	public void createUI(CustomFieldActivity customFieldActivity) {
		super.createUI(customFieldActivity);
		TextView input = getInput();
		input.setFilters(new InputFilter[] { new DecimalInputFilter(11, 2, true) });
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setSelectAllOnFocus(true);
	}
}
