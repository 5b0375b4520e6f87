/*
 * One time card list entry: a date and a period string. They are parsed from the "d" and "v"
 * attributes of an XML element and parceled as a long followed by a string.
 */
package com.mibetro.timecard;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class TimeCardItem implements OnlineListDataObject {

	private long _date;
	private String _period;

	public TimeCardItem() {
	}

	public long getDate() {
		return _date;
	}

	public String getPeriod() {
		return _period;
	}

	@Override
	public void parseFromXml(XmlResponseElement element) {
		_date = element.getDateAttribute("d");
		_period = element.getAttributeValue("v");
	}

	public void setDate(long date) {
		_date = date;
	}

	public void setPeriod(String period) {
		_period = period;
	}

	@Override
	public void writeToParcel(ParcelWriter writer) {
		writer.writeLong(_date);
		writer.writeString(_period);
	}

	/**
	 * The read order must match writeToParcel: the date long first, then the period string.
	 */
	private TimeCardItem(ParcelReader reader) {
		_date = reader.readLong();
		_period = reader.readString();
	}
}
