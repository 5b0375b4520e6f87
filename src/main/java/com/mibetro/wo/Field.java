/*
 * Enumerates work-order fields, each with a numeric id and a visibility flag. A static map built
 * once from values() resolves ids back to constants, and getFieldUIName turns each constant into
 * its on-screen label. Positive ids run from 1 to 24 with 15 and 18 unused; negative ids belong to
 * the description and assignee entries declared last.
 */
package com.mibetro.wo;

import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

import java.util.HashMap;
import java.util.Map;

public enum Field {
    NUMBER(1, true),
    TYPE(2, true),
    STATUS(3, true),
    PRIORITY(4, true),
    ACTION_REASON(5, true),
    APPOINTMENT_TYPE(6, true),
    SCHEDULE_DATE(7, true),
    DURATION(8, true),
    ETA(9, true),
    DUE_DATE(10, true),

    CUSTOMER(11, true),
    CONTACT(12, true),
    CONTACT_NUMBER(13, true),
    SITE(14, true),

    LOCATION(16, true),

    DESCRIPTION(17, true),

    EQUIPMENT(19, true),

    WORK_DONE(20, true),
    NOTES(21, true),
    INVOICES(22, true),
    
    ASSIGNEES(23, false),

    SECONDARY_STATUS(24, false),
    
    DESCRIPTION_CATEGORY(-1, true),
    DESCRIPTION_SERVICE(-2, true),
    DESCRIPTION_COMMENTS(-3, true),

    PRIMARY_ASSIGNEE(-4, true),
    SECONDARY_ASSIGNEE(-5, true);


    /**
     * Filled in the static block below; no two constants share a value, so each id maps to exactly
     * one constant.
     */
    private static final Map<Integer, Field> intToField = new HashMap<Integer, Field>();

    static {
        for (Field field : Field.values()) {
            intToField.put(field.value, field);
        }
    }

    private final int value;
    private final boolean isVisible;

    private Field(int value, boolean isVisible) {
        this.value = value;
        this.isVisible = isVisible;
    }

	public static Field fromIdString(String idString) {
		// Integer.valueOf throws NumberFormatException for null or non-numeric text; a numeric id
		// with no constant, such as "15", returns null.
		return intToField.get(Integer.valueOf(idString));
	}

    public static Field fromInt(int id) {
        // Unknown ids return null, for example fromInt(18) or fromInt(0), so callers must check.
        return intToField.get(id);
    }

    public String getFieldUIName(StaticDataManager sdm) {
        switch (this) {
            case NUMBER:
                // Passes a %s format string and the ABBR_WO terminology value to
                // TerminologyString, whose toString gives the label.
                return new TerminologyString("%s #", TerminologyValues.ABBR_WO).toString();
            case TYPE:
                return "Type";
            case STATUS:
                return "Status";
            case PRIORITY:
                return "Priority";
            case ACTION_REASON:
                return "Flag reason";
            case APPOINTMENT_TYPE:
                return "Appointment Type";
            case SCHEDULE_DATE:
                return "Promised Arrival Time";
            case DURATION:
                return "Estimated Duration";
            case ETA:
                return "ETA";
            case DUE_DATE:
                return "Due By";
            case CUSTOMER:
                // Cases built through TerminologyString take their wording from terminology
                // values, unlike the cases that return a fixed literal.
                return new TerminologyString(TerminologyValues.CUSTOMER).toString();
            case CONTACT:
                return "Contact";
            case CONTACT_NUMBER:
                return "Contact Info";
            case SITE:
                return new TerminologyString(TerminologyValues.SITE).toString();
            case LOCATION:
                return new TerminologyString(TerminologyValues.SERVICE_ADDRESS).toString();
            case DESCRIPTION:
                return "Problem Description";
            case DESCRIPTION_CATEGORY:
                return new TerminologyString(TerminologyValues.CATEGORY).toString();
            case DESCRIPTION_SERVICE:
                return new TerminologyString(TerminologyValues.SERVICE).toString();
            case DESCRIPTION_COMMENTS:
                return "Description";
            case EQUIPMENT:
                return "Equipment";
            case WORK_DONE:
                return "Work Done Description";
            case NOTES:
                return "Notes";
            case INVOICES:
                return "Invoice Total";

            case ASSIGNEES:
                return new TerminologyString(TerminologyValues.TECHS).toString();
            case PRIMARY_ASSIGNEE:
                return new TerminologyString("Primary %s", TerminologyValues.TECH).toString();
            case SECONDARY_ASSIGNEE:
                return new TerminologyString("Secondary %s", TerminologyValues.TECH).toString();
            // Shares the Status label with STATUS, so the two cannot be told apart by label alone.
            case SECONDARY_STATUS:
                return "Status";
            // Every constant has its own case, so this branch is reached only if a constant is
            // added without a label.
            default:
                return "Not implemented";
        }
    }
}
