/*
 * Describes each team work summary category. It holds the request type the category opens, a
 * display name, the XML attribute that carries its count, and flags for whether a count and an
 * overdue count are read. TeamWorkMessage walks these constants in declaration order to build its
 * item list, so reordering them reorders that list.
 */
package com.mibetro.teamwork;

public enum TeamWorkItemType {

	/**
	 * WORKLOAD has no attribute and no counts, so its item always keeps zero counts.
	 */
	WORKLOAD(TeamWorkRequestType.WORKLOAD, "View Workload", null, false, false),
	UNASSIGNED(TeamWorkRequestType.UNASSIGNED, "Unassigned", "u", true, true),
	NEEDS_ACCEPTANCE(TeamWorkRequestType.NEEDS_ACCEPTANCE, "Needs Acceptance", "t", true, true),
	FLAGGED(TeamWorkRequestType.FLAGGED, "Flagged", "f", true, true),
	WAITING_FOR_PICKUP(TeamWorkRequestType.WAITING_FOR_PICKUP, "Waiting for Pickup", "w", true, true),
	PICKED_UP(TeamWorkRequestType.PICKED_UP, "Picked up", "p", true, true),
	/**
	 * The overdue attribute is "o" plus the count attribute (for example "ou" for UNASSIGNED).
	 * COMPLETED and CANCELLED have hasOverdueCount false, so no overdue count is read for them.
	 */
	COMPLETED(TeamWorkRequestType.COMPLETED, "Completed Recently", "co", true, false),
	CANCELLED(TeamWorkRequestType.CANCELLED, "Cancelled Recently", "ca", true, false),
	ON_HOLD(TeamWorkRequestType.ON_HOLD, "On Hold", "h", true, true);

	private final String _displayableName;
	private final String _teamWorkXmlAttributeName;
	private final boolean _hasCount;
	private final boolean _hasOverdueCount;
	private final TeamWorkRequestType _requestType;

	TeamWorkItemType(TeamWorkRequestType reqType, String displayableName, String teamWorkXmlAttributeName, boolean hasCount, boolean hasOverdueCount) {
		_requestType = reqType;
		_displayableName = displayableName;
		_teamWorkXmlAttributeName = teamWorkXmlAttributeName;
		_hasCount = hasCount;
		_hasOverdueCount = hasOverdueCount;
	}

	public String getDisplayableName() {
		return _displayableName;
	}

	public TeamWorkRequestType getRequestType() {
		return _requestType;
	}

	public String getXmlAttributeName() {
		return _teamWorkXmlAttributeName;
	}

	public boolean hasCount() {
		return _hasCount;
	}

	public boolean hasOverdueCount() {
		return _hasOverdueCount;
	}
}
