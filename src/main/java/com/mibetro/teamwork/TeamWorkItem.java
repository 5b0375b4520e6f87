/*
 * One team work summary row: a category type plus its count and overdue count, filled in by
 * TeamWorkMessage when it parses a response. Both counts stay 0 when they are not set.
 */
package com.mibetro.teamwork;

import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class TeamWorkItem implements MibetroParcelable {

	private int _count;
	private int _overdueCount;
	private TeamWorkItemType _type;

	public int getCount() {
		return _count;
	}

	public int getOverdueCount() {
		return _overdueCount;
	}

	public TeamWorkItemType getType() {
		return _type;
	}

	public void setCount(int count) {
		_count = count;
	}

	public void setOverdueCount(int overdueCount) {
		_overdueCount = overdueCount;
	}

	public void setType(TeamWorkItemType type) {
		_type = type;
	}

	@Override
	public void writeToParcel(ParcelWriter writer) {
		writer.writeSerializable(_type);
		writer.writeInt(_count);
		writer.writeInt(_overdueCount);
	}

	/**
	 * The read order must match writeToParcel exactly (type, count, overdue count), or restored
	 * items get their fields swapped.
	 */
	private TeamWorkItem(ParcelReader reader) {
		_type = (TeamWorkItemType) reader.readSerializable();
		_count = reader.readInt();
		_overdueCount = reader.readInt();
	}

	public TeamWorkItem() {
	}
}
