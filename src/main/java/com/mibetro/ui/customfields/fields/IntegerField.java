/*
 * A text field for signed whole numbers: the keyboard offers digits and a minus sign, and focusing
 * selects the whole value so that typing replaces it.
 */
package com.mibetro.ui.customfields.fields;

import android.text.InputType;
import android.widget.TextView;

import com.mibetro.ui.customfields.CustomFieldActivity;

public class IntegerField extends SimpleTextField {
	public void createUI(final CustomFieldActivity customFieldActivity) {
		super.createUI(customFieldActivity);
		final TextView input = getInput();
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		input.setSelectAllOnFocus(true);
	}
}
