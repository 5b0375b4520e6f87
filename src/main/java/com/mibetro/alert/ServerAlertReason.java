package com.mibetro.alert;

import com.mibetro.common.Displayable;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

/**
 * Why the server sent an alert; the id is the "xat" attribute of a polled alert. The constant
 * name is what ServerAlert stores in the database.
 */
public enum ServerAlertReason implements Displayable {
    WORK_ORDER_ASSIGNED(1, "%s Assigned");

    private final int _id;
    private final String _displayableNameFormat;

    ServerAlertReason(int id, String displayableNameFormat) {
        _id = id;
        _displayableNameFormat = displayableNameFormat;
    }

    /**
     * An unknown id throws rather than returning null.
     */
    public static ServerAlertReason fromId(int id) {
        for (ServerAlertReason reason : values()) {
            if (reason._id == id) {
                return reason;
            }
        }
        throw new RuntimeException("Server alert reason not found for id " + id);
    }

    /**
     * The work order term follows the company's terminology, e.g. "Work Order Assigned".
     */
    @Override
    public String getDisplayableName() {
        return TerminologyString.format(_displayableNameFormat, TerminologyValues.WORK_ORDER);
    }
}
