/*
 * Fixed set of date fields that can be filtered on, each with a one-letter code and the label
 * DateFilterActivity uses as its title.
 */
package com.mibetro.common.ui.filters;

public enum DateFilterType {

    DATE_DUE("d", "Due Date"),
    DATE_CREATED("c", "Creation Date"),
    DATE_ACTION("a", "Action Date");

    private final String _letter;
    private final String _label;

    private DateFilterType(String letter, String label) {
        _letter = letter;
        _label = label;
    }

    public String getLabel() {
        return _label;
    }

    public String getLetter() {
        return _letter;
    }
}
