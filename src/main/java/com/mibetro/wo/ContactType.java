/*
 * Maps three contact kinds to a numeric type and a display title.
 */
package com.mibetro.wo;

public enum ContactType {
	PRIMARY_PHONE(1, "Primary Phone"),
	PRIMARY_EMAIL(2, "Primary Email"),
	ALTERNATE_PHONE(3, "Alternate Phone");

	ContactType(int type, String title) {
		this._type = type;
		this._title = title;
	}

	private final int _type;
	private final String _title;

	/**
	 * Linear search over values(); an int matching no constant, such as 0, returns null, so
	 * callers must check.
	 */
	public static ContactType fromInt(int type) {
		for (ContactType contactType : values()) {
			if (contactType._type == type) {
				return contactType;
			}
		}
		return null;
	}

	public String getTitle() {
		return _title;
	}

	public int getType() {
		return _type;
	}

}
