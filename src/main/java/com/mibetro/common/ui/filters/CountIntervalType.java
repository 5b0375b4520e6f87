/*
 * Two count comparisons, less or greater, each with the label shown on the count screen and used
 * by UIFilterByCount to build text such as "Less than 5".
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.Displayable;

public enum CountIntervalType implements Displayable {
    LESS("Less"),
    GREATER("Greater");

    private final String _displayableName;

    private CountIntervalType(String displayableName) {
        _displayableName = displayableName;
    }

    /*** Displayable ***/

    public String getDisplayableName() {
        return _displayableName;
    }
}
