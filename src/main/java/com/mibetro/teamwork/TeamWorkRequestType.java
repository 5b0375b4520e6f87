/*
 * Lists the team work request kinds, each with a numeric id, a display name and a scope flag.
 * TeamWorkItemType points each summary category at one of these. Ids are not ordinals: SEARCH (11)
 * is declared after NEEDS_ACCEPTANCE (12), and no constant uses 9.
 */
package com.mibetro.teamwork;

public enum TeamWorkRequestType {

	UNASSIGNED(1, "Unassigned", true),
	FLAGGED(2, "Flagged", true),
	WAITING_FOR_PICKUP(3, "Waiting for Pickup", true),
	PICKED_UP(4, "Picked up", true),
	COMPLETED(5, "Completed Recently", true),
	CANCELLED(6, "Cancelled Recently", true),
	ON_HOLD(7, "On Hold", true),
	WORKLOAD_ASSIGNEE(8, "Workload", false),
	WORKLOAD(10, "Workload", true),
	NEEDS_ACCEPTANCE(12, "Needs Acceptance", true),
	SEARCH(11, "Find WO", false);

	private final int _typeId;
	private final String _displayableName;
	private final boolean _isScopeEnabled;

	private TeamWorkRequestType(int typeId, String displayableName, boolean isScopeEnabled) {
		_typeId = typeId;
		_displayableName = displayableName;
		_isScopeEnabled = isScopeEnabled;
	}

	public String getDisplayableName() {
		return _displayableName;
	}

	public int getTypeId() {
		return _typeId;
	}

	public boolean isScopeEnabled() {
		return _isScopeEnabled;
	}
}
