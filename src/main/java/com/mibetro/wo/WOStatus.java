/*
 * Lists the work order states, each with a fixed id from 1 to 9 and a display name. getByStatusId
 * maps an id back to its constant and throws for unknown ids such as 0 or 10. WOSecondaryStatus
 * copies the ids of the paused, en-route and in-progress states, so changing those ids changes its
 * ids too.
 */
package com.mibetro.wo;

import com.mibetro.common.Displayable;

import java.io.Serializable;

/**
 * Enumerator to hold available WO statuses
 *
 */
public enum WOStatus implements Displayable, Serializable {

	STATUS_OPEN(1, "Picked Up"),
	STATUS_OPEN_PAUSED(2, "Paused"),
	STATUS_CANCELLED(3, "Cancelled"),
	STATUS_EN_ROUTE(4, "En Route"),
	STATUS_NEED_ACCEPTING(5, "Needs Accepting"),
	STATUS_NEW(6, "Waiting for Pickup"),
	STATUS_ONHOLD(7, "On Hold"),
	STATUS_OPEN_INPROGRESS(8, "Work started"),
	STATUS_COMPLETED(9, "Completed");

	private int _statusId;
	private String _displayableName;
	
	WOStatus(int statusId, String displayableName) {
		_statusId = statusId;
		_displayableName = displayableName;
	}	
	
	public static WOStatus getByStatusId(int statusId) {
		for (WOStatus status : WOStatus.values()) {
			if (status.getStatusId() == statusId) {
				return status;
			}
		}
		throw new RuntimeException("WO status not found for code " + statusId);
	}

	@Override
	public String getDisplayableName() {
		return _displayableName;
	}

	public int getStatusId() {
		return _statusId;
	}
}
