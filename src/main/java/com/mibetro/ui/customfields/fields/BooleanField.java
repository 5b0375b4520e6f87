/*
 * Offers a No or Yes radio choice, stored as "0" or "1".
 */
package com.mibetro.ui.customfields.fields;

public class BooleanField extends SimpleRadioGroupField {
	@Override
	public UIValue[] getUIValues() {
		return new UIValue[]{
				new UIValue("No", "0"),
				new UIValue("Yes", "1"),
		};
	}
}
