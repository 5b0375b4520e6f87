/*
 * Formats text with String.format, putting the manager's current term in place of each
 * TerminologyValues argument.
 */
package com.mibetro.staticdata.terminology;

import com.mibetro.staticdata.TerminologyValues;

/**
 * String wrapper, that could contain values stored in TerminologyValues enumeration.
 * Querying such string should result in replacing all special string values
 * with corresponding strings from terminology manager
 */
public class TerminologyString {
    public static String format(final String formatStr, final Object... structuredValues) {
        return new TerminologyString(formatStr, structuredValues).toString();
    }

    public static String format(final TerminologyValues value) {
        return new TerminologyString(value).toString();
    }

    public TerminologyString(final String formatStr, final Object... structuredValues) {
        _template = formatStr;
        _values = structuredValues;
    }

    /**
     * Terms are looked up on each call rather than at construction, so an instance reflects later
     * terminology updates. For example, format with Open %s and WORK_ORDERS gives Open Work Orders
     * until the server supplies another term. Other arguments pass through unchanged.
     */
    @Override
    public String toString() {
        final TerminologyManager terminologyManager = TerminologyManager.getInstance();
        final Object[] finalValues = new Object[_values.length];
        for (int i = 0; i < _values.length; ++i) {
            if (_values[i] instanceof TerminologyValues) {
                finalValues[i] = terminologyManager.getTerm((TerminologyValues)_values[i]);
            } else {
                finalValues[i] = _values[i];
            }
        }
        return String.format(_template, finalValues);
    }

    /**
     * Wraps a single term in the %s template so that it renders as the bare term.
     */
    public TerminologyString(final TerminologyValues terminologyValue) {
        this("%s", terminologyValue);
    }

    private final String _template;
    private final Object[] _values;
}
