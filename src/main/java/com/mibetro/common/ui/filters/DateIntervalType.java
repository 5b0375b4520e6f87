/*
 * Interval choices for a date filter. Each has a numeric id, a display name and a flag saying
 * whether a specific date must be chosen.
 */
package com.mibetro.common.ui.filters;

import com.mibetro.common.Displayable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum DateIntervalType implements Displayable {

    ALL(-1, "All", false),
    OVERDUE(0, "Overdue", false),
    TODAY(1, "Today", false),
    THIS_WEEK(2, "This Week", false),
    BEFORE(3, "Before", true),
    AFTER(4, "After", true),
    ON(5, "On", true);

    private final int _id;
    private final String _displayableName;
    private final boolean _hasDate;

    private DateIntervalType(int id, String displayableName, boolean hasDate) {
        _id = id;
        _displayableName = displayableName;
        _hasDate = hasDate;
    }

    /*** Displayable ***/

    @Override
    public String getDisplayableName() {
        return _displayableName;
    }

    public int getId() {
        return _id;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    /**
     * Returns a new, modifiable list of all constants in declaration order, dropping OVERDUE
     * unless the type is DATE_DUE; for DATE_CREATED that leaves six entries. A null type also
     * drops OVERDUE, since equals is called on the constant.
     */
    public static List<DateIntervalType> values(DateFilterType dateFilterType) {
        List<DateIntervalType> result = new ArrayList<DateIntervalType>(Arrays.asList(DateIntervalType.values()));
        if(!DateFilterType.DATE_DUE.equals(dateFilterType)){
            result.remove(OVERDUE);
        }
        return result;
    }
}
