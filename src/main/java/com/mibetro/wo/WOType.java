/*
 * Names the work order types with ids 1 to 4 and captions, and looks up a type by id.
 */
package com.mibetro.wo;

public enum WOType {
	Basic(1, "Basic"),
	PmRm(2, "PM/RM"),
	Turn(3, "Turn"),
	Request(4, "Request");

	private final int _value;
	private final String _caption;

	WOType(int value, String caption) {
		this._value = value;
		this._caption = caption;
	}

	public String getCaption() {
		return _caption;
	}

	public int getId() {
		return _value;
	}
	
	/**
	 * Overloads the generated valueOf(String), which matches the constant name rather than the
	 * numeric id.
	 */
	public static WOType valueOf(int value) {
		for (WOType type : WOType.values()) {
			if (type._value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("Incorrect parameter: " + value);
	}
}
