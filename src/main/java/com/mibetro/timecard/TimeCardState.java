/*
 * An ORMLite-mapped table that holds the device's time card state as a single row. It stores the
 * current shift id, the break id, and a state code drawn from TimeCardsManager's constants.
 * TimeCardsManager reads and updates only the row with id 1 and creates it with zero ids and state
 * when it is missing.
 */
package com.mibetro.timecard;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TimeCardState")
public class TimeCardState {

	public static final String TIME_CARD_LOCAL_ID_FIELD_NAME = "id";
	public static final String TIME_CARD_LOCAL_SHIFT_ID_FIELD_NAME = "shiftId";
	public static final String TIME_CARD_LOCAL_BREAK_ID_FIELD_NAME = "breakId";
	public static final String TIME_CARD_LOCAL_STATE_FIELD_NAME = "state";
	/**
	 * This is the fixed primary key of the single row. Because it never changes, createOrUpdate
	 * replaces that row instead of adding new ones.
	 */
	public static final int TIME_CARD_LOCAL_ID_VALUE = 1;

	@DatabaseField(id = true)
	public int id = TIME_CARD_LOCAL_ID_VALUE;

	@DatabaseField(columnName = TIME_CARD_LOCAL_SHIFT_ID_FIELD_NAME)
	public int shiftId = 0;

	@DatabaseField(columnName = TIME_CARD_LOCAL_BREAK_ID_FIELD_NAME)
	public int breakId = 0;

	/**
	 * The default 0 equals TimeCardsManager.NONE_STATE.
	 */
	@DatabaseField(columnName = TIME_CARD_LOCAL_STATE_FIELD_NAME)
	public int state = 0;

	public int getBreakId() {
		return breakId;
	}

	public int getShiftId() {
		return shiftId;
	}

	public int getState() {
		return state;
	}

	public void setBreakId(int breakId) {
		this.breakId = breakId;
	}

	public void setShiftId(int shiftId) {
		this.shiftId = shiftId;
	}

	public void setState(int state) {
		this.state = state;
	}
}
