/*
 * Gives each secondary assignee state an integer id and a display name. NOT_WORKING, EN_ROUTE and
 * WORKING reuse the ids of WOStatus constants (2, 4 and 8), and the two assignment markers use -1
 * and 0. getByStatusId finds a constant by its id with a linear search.
 */
package com.mibetro.wo;

import com.mibetro.common.Displayable;

import java.io.Serializable;

/**
 * Represents secondary statuses associated with assignees
 */
public enum WOSecondaryStatus implements Displayable, Serializable {
	NOT_ASSIGNED(-1, "Not Assigned"),
	PRIMARY_ASSIGNEE(0, "Primary Assignee"),	
	NOT_WORKING(WOStatus.STATUS_OPEN_PAUSED, "Not Working"),
	EN_ROUTE(WOStatus.STATUS_EN_ROUTE, "En Route"),
	WORKING(WOStatus.STATUS_OPEN_INPROGRESS, "Working");
	
	private int _statusId;
	private String _displayableName;
	
	WOSecondaryStatus(WOStatus status, String displayableName) {
		_statusId = status.getStatusId();
		_displayableName = displayableName;
	}

	WOSecondaryStatus(int statusId, String displayableName) {
		_statusId = statusId;
		_displayableName = displayableName;
	}
	
	
	public static WOSecondaryStatus getByStatusId(int statusId) {
		WOSecondaryStatus[] statuses = WOSecondaryStatus.values();
		
		for (WOSecondaryStatus status : statuses) {
			if (status.getStatusId() == statusId) {
				return status;
			}
		}
		// Any id with no constant, such as 1 or 9, ends here with an unchecked exception rather
		// than a null.
		throw new RuntimeException("WO secondary status not found for code " + statusId);
	}
	
	/**
	 * Only the positive ids (2, 4 and 8) count, so NOT_ASSIGNED (-1) and PRIMARY_ASSIGNEE (0) both
	 * return false.
	 */
	public static boolean isSecondaryAssignee(WOSecondaryStatus status) {
		return status.getStatusId() > 0;
	}
	
	@Override
	public String getDisplayableName() {
		return _displayableName;
	}

	public int getStatusId() {
		return _statusId;
	}
}
