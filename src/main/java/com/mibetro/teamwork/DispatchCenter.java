/*
 * A list item that adds no fields of its own, so parsing and parceling come entirely from the base
 * class.
 */
package com.mibetro.teamwork;

import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;

public class DispatchCenter extends BaseOnlineListDataObject {
	private DispatchCenter(ParcelReader reader) {
		super(reader);
	}

	public DispatchCenter() {
	}
}
