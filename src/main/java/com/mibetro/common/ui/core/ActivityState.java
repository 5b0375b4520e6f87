package com.mibetro.common.ui.core;

/**
 * How an activity with a data source was reached: opened anew, returned to from another activity,
 * or restored from saved state.
 */
public enum ActivityState {
    FORWARD,
    BACKWARD,
    RESTORE
}
