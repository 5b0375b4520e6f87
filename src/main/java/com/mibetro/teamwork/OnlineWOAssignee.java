/*
 * A list item that adds an integer count to the base list data. The count is read from the "c"
 * attribute after the base class parses the element. It is parceled right after the base fields,
 * so writeToParcel and the reader constructor must keep that order.
 */
package com.mibetro.teamwork;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class OnlineWOAssignee extends BaseOnlineListDataObject {
	private int _count; // count WO will be shown for this WO assignee

	public int getCount() {
		return _count;
	}

	@Override
	public String getDisplayableNameAttribute() {
		return "e";
	}

	@Override
	public String getIdAttribute() {
		return "xe";
	}

	@Override
	public void parseFromXml(XmlResponseElement element) {
		super.parseFromXml(element);
		_count = element.getIntAttribute("c");
	}

	private OnlineWOAssignee(ParcelReader reader) {
		super(reader);
		// This read must match writeToParcel: the base fields come first, then the count.
		_count = reader.readInt();
	}

	@Override
	public void writeToParcel(ParcelWriter writer) {
		super.writeToParcel(writer);
		writer.writeInt(_count);
	}

	public OnlineWOAssignee() {
		super();
	}
}
