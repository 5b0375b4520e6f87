/*
 * Lists the work order request kinds, each with a numeric type id, a display name and a scope
 * flag. Ids do not follow declaration order, so they are not ordinals. For example, BY_STATUS_OPEN
 * is 7 but is declared after 10. WORKLOAD and WORKLOAD_ASSIGNEE share the name "Workload" and
 * differ in id and scope flag.
 */
package com.mibetro.teamwork;

public enum OnlineWORequestType {
	UNASSIGNED(1, "Unassigned", true),
	BY_STATUS(3, "WOs by Status", true),
	BY_STATUS_NEEDS_ATTENTION(5, "Need Attention", true),
	BY_STATUS_NEW(6, "New", true),
	BY_STATUS_COMPLETED(8, "Completed", true),
	BY_STATUS_CANCELLED(9, "Cancelled", true),
	BY_STATUS_ON_HOLD(10, "On Hold", true),
	BY_STATUS_OPEN(7, "Open", true),
	PROVIDER_WORK(12, "Providers Work", false),
	WORKLOAD(2, "Workload", true),
	WORKLOAD_ASSIGNEE(4, "Workload", false);

	private final int _typeId;
	private final String _displayableName;
	private final boolean _isScopeEnabled;

	OnlineWORequestType(int typeId, String displayableName, boolean isScopeEnabled) {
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
