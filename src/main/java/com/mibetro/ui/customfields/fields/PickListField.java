/*
 * Shows a radio choice over a given list of strings, each used both as the label and as the stored
 * value.
 */
package com.mibetro.ui.customfields.fields;

public class PickListField extends SimpleRadioGroupField {
	private final String[] _values;

	public PickListField(String[] values) {
		_values = values;
	}

	public UIValue[] getUIValues() {
		UIValue[] values = new UIValue[_values.length];
		for (int i = 0; i < _values.length; i++) {
			values[i] = new UIValue(_values[i]);
		}
		return values;
	}
}
