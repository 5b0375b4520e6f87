/*
 * Time card statuses keyed by single-letter codes. toString returns the code rather than the
 * constant name, and fromString matches against it. So fromString("P") returns Approved, while
 * fromString("Approved") throws.
 */
package com.mibetro.timecard;

public enum TimeCardStatus {

	Exported("E", "Exported"),
	Approved("P", "Approved"),
	NotApproved("Z", "Not Approved");

	private final String status;
	private final String displayableName;

	private TimeCardStatus(String status, String displayableName) {
		this.status = status;
		this.displayableName = displayableName;
	}

	public static TimeCardStatus fromString(String value) {
		for (TimeCardStatus item : TimeCardStatus.values()) {
			if (item.toString().equals(value))
				return item;
		}
		throw new RuntimeException("Time card status not found. Status: " + value);
	}

	public String getDisplayableName() {
		return displayableName;
	}

	@Override
	public String toString() {
		return status;
	}

}
