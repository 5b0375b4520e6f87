/*
 * Names the two scopes of service history. Each has a one-letter code, used when the mode is
 * parcelled, and a terminology-based title for the list screen.
 */
package com.mibetro.ui.wo.history;

import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

public enum HistoryMode {
	LOCATION("w", new TerminologyString("%s Service", TerminologyValues.SITE)),
	EQUIPMENT("e", new TerminologyString("Equipment Service"));
	private String _code;
	private TerminologyString _uiTitle;
	
	private HistoryMode(String code, TerminologyString uiTitle) {
		_code = code;
		_uiTitle = uiTitle; 
	}
	
	/**
	 * Searches the values in declaration order. A null or unknown code matches nothing and throws
	 * a RuntimeException.
	 */
	public static HistoryMode getByCode(String code) {
		for (HistoryMode mode : values()) {
			if (mode._code.equals(code)) return mode;
		}
		throw new RuntimeException("History Mode not found!");
	}
	
	public String getCode() {
		return _code;
	}
	
	public String getUiTitle() {
		return _uiTitle.toString();
	}
	
}
