/*
 * Collects validation messages for a form and shows them together through the activity. Callers
 * run the check and add methods for each field, then call checkAndShowError, which shows the
 * joined text and returns false if anything was added. Overloads taking an int look up the field
 * name as a string resource on the activity.
 */
package com.mibetro.common.ui.validation;

import com.mibetro.common.Tools;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.utils.tools.TextEditValue;

public class ValidationMessageBuilder {

	private final StringBuilder _sb = new StringBuilder();
	/**
	 * Puts a newline between lines only, so two warnings give "A\nB" with no leading or trailing
	 * newline.
	 */
	private boolean _isFirstLine = true;
	private final BaseActivity _activity;

	public ValidationMessageBuilder(BaseActivity activity) {
		_activity = activity;
	}
	private void addLine(String line) {
		if (!_isFirstLine) {
			_sb.append("\n");
		} else {
			_isFirstLine = false;
		}
		_sb.append(line);
	}

	/**
	 * Checks text length, not a line count, so an empty first warning leaves the builder counted
	 * as empty.
	 */
	private boolean isEmpty() {
		return _sb.length() == 0;
	}

	public String getString(int res) {
		return _activity.getString(res);
	}

	public void addEmptyWarning(String fieldName) {
		addLine("Field \"" + fieldName + "\" must be not empty.");
	}

	public void addEmptyWarning(int fieldNameResId) {
		addEmptyWarning(getString(fieldNameResId));
	}

	public void addGenericInvalidWarning(String fieldName) {
		addLine("Invalid \"" + fieldName + "\" specified.");
	}

	public void addGenericInvalidWarning(int fieldNameResId) {
		addGenericInvalidWarning(getString(fieldNameResId));
	}

	public void addTooShortWarning(String fieldName, int minLength) {
		addLine("Field \"" + fieldName + "\" length must be at least " + minLength + " characters.");
	}

	public void addWarning(String warning) {
		addLine(warning);
	}

	/**
	 * Returns true when there is nothing to show; the text is not cleared, so a second call shows
	 * the same messages again.
	 */
	public boolean checkAndShowError() {
		if (!isEmpty()) {
			_activity.showValidationError(_sb.toString());
			return false;
		} else {
			return true;
		}
	}

	public void checkEmptyWarning(String value, String fieldName) {
		if (Tools.isEmpty(value)) {
			addEmptyWarning(fieldName);
		}
	}

	public void checkEmptyWarning(String value, int fieldNameResId) {
		checkEmptyWarning(value, getString(fieldNameResId));
	}

	/**
	 * Empty values and non-positive limits are skipped; with a limit of 10, an 11-character value
	 * adds one warning.
	 */
	public void checkTooLongWarning(String value, int length, String fieldName) {
		if (!Tools.isEmpty(value) && length > 0 && value.length() > length) {
			addLine("\"" + fieldName + "\" should not exceed " + length + " characters.");
		}
	}

	public void checkTooLongWarning(String value, int length, int fieldNameResId) {
		checkTooLongWarning(value, length, getString(fieldNameResId));
	}

	/**
	 * Empty values are left to checkEmptyWarning, so a blank field never gets both an empty
	 * warning and a too-short warning.
	 */
	public void checkTooShortWarning(String value, int minLength, String fieldName) {
		if (!Tools.isEmpty(value) && minLength > 0 && value.length() < minLength) {
			addTooShortWarning(fieldName, minLength);
		}
	}

	public void checkTooShortWarning(String value, int minLength, int fieldNameResId) {
		checkTooShortWarning(value, minLength, getString(fieldNameResId));
	}

	/**
	 * Reports an invalid UI value as empty when its text is blank, and as a generic invalid value
	 * otherwise.
	 */
	public void checkGenericInvalidWarning(TextEditValue<?> value, String fieldName) {
		if (!value.hasValidUiValue()) {
			if (Tools.isEmpty(value.getStringValue())) {
				addEmptyWarning(fieldName);
			} else {
				addGenericInvalidWarning(fieldName);
			}
		}
	}

	public void checkGenericInvalidWarning(TextEditValue<?> value, int fieldNameResId) {
		checkGenericInvalidWarning(value, getString(fieldNameResId));
	}

	@Override
	public String toString() {
		return _sb.toString();
	}
}
