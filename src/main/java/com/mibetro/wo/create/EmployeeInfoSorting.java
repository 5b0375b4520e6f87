package com.mibetro.wo.create;

import com.mibetro.common.Displayable;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

import java.util.Comparator;

/**
 * Sort orders of the available assignees. The server sorts by the field "f" ("d" name, "c" work
 * order count) in the order "o" ("a" ascending, "d" descending); the comparator sorts the same
 * way on the device after the lists change.
 */
public enum EmployeeInfoSorting implements Displayable {
    NAME("Name", "d", "a"),
    FEWEST_WORK_ORDERS("Fewest %s", "c", "a"),
    MOST_WORK_ORDERS("Most %s", "c", "d");

    private static final String FIELD_COUNT = "c";
    private static final String ORDER_DESCENDING = "d";

    private final String _displayableNameFormat;
    private final String _fieldAttributeValue;
    private final String _orderAttributeValue;

    EmployeeInfoSorting(String displayableNameFormat, String fieldAttributeValue, String orderAttributeValue) {
        _displayableNameFormat = displayableNameFormat;
        _fieldAttributeValue = fieldAttributeValue;
        _orderAttributeValue = orderAttributeValue;
    }

    public Comparator<EmployeeInfo> getComparator() {
        final boolean byCount = FIELD_COUNT.equals(_fieldAttributeValue);
        final int direction = ORDER_DESCENDING.equals(_orderAttributeValue) ? -1 : 1;
        return new Comparator<EmployeeInfo>() {
            @Override
            public int compare(EmployeeInfo first, EmployeeInfo second) {
                final int result = byCount
                        ? Integer.compare(first.getCount(), second.getCount())
                        : String.CASE_INSENSITIVE_ORDER.compare(first.getDisplayableName(), second.getDisplayableName());
                return direction * result;
            }
        };
    }

    @Override
    public String getDisplayableName() {
        return TerminologyString.format(_displayableNameFormat, TerminologyValues.WORK_ORDERS);
    }

    public String getFieldAttributeValue() {
        return _fieldAttributeValue;
    }

    public String getOrderAttributeValue() {
        return _orderAttributeValue;
    }
}
