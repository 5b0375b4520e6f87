/*
 * Request codes, each drawn from UniqueIdGenerator when the class initializes, in declaration
 * order, so their values are set at runtime rather than compile time and cannot serve as switch
 * case labels.
 */
package com.mibetro.common.ui;

import com.mibetro.common.utils.UniqueIdGenerator;

public class RequestCodes {
    public static final int ONLINE_SELECTION_MODEL_LIST = UniqueIdGenerator.generateNextGlobalId();
    public static final int ONLINE_SELECTION_MODEL_FILTER = UniqueIdGenerator.generateNextGlobalId();
    public static final int SELECTION_LIST_SHOW_ACTIVITY = UniqueIdGenerator.generateNextGlobalId();
    public static final int SIGN_PRINTOUT = UniqueIdGenerator.generateNextGlobalId();

    /** Special request code with the same meaning as startActivity() */
    public static final int START_ACTIVITY_FAKE_REQUEST_CODE = UniqueIdGenerator.generateNextGlobalId();
    public static final int EDIT_ADDRESS_DEFAULT_STATE = UniqueIdGenerator.generateNextGlobalId();
}
