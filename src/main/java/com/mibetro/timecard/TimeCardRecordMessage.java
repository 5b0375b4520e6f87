/*
 * An offline message that reports a time span under the "ut" tag. The start time and duration are
 * fixed at construction and survive parceling. The start time is sent twice, through the
 * local-time and UTC-time writers, alongside the "d" duration. Replies get only the base class
 * handling.
 */
package com.mibetro.timecard;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

public class TimeCardRecordMessage extends BaseOfflineMessage {

	private final long _startDate;
	private final long _duration;

	@Override
	public void fillRequest(XmlRequest request) {
		request.attribute("d", _duration);
		request.attributeLocalTime("dc", _startDate);
		request.attributeUTCTime("du", _startDate);
	}

	@Override
	public String getTagName() {
		return "ut";
	}

	@Override
	public void handleResponse(XmlResponseElement element) {
		super.handleResponse(element);
	}

	public TimeCardRecordMessage(long startDate, long duration) {
		super((StorageId) null);
		_startDate = startDate;
		_duration = duration;
	}

	/**
	 * The read order must match writeToParcel: the base fields, then the start time, then the
	 * duration.
	 */
	private TimeCardRecordMessage(ParcelReader reader) {
		super(reader);
		_startDate = reader.readLong();
		_duration = reader.readLong();
	}

	@Override
	public void writeToParcel(ParcelWriter writer) {
		super.writeToParcel(writer);

		writer.writeLong(_startDate);
		writer.writeLong(_duration);
	}
}
