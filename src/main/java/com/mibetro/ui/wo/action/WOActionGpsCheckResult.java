/*
 * Outcome of a GPS check. NO_LOCATION and FAR carry text placed before the action name in the
 * confirmation dialog; NEAR and SERVER_SIDE_VALIDATION carry none.
 */
package com.mibetro.ui.wo.action;

public enum WOActionGpsCheckResult {
    NO_LOCATION("We cannot read your GPS location to see if you are at the service location or not."),
    FAR("Your GPS coordinates indicate that you are not at the service location."),
    NEAR(""),
    SERVER_SIDE_VALIDATION("");

    private final String _uiMessage;

    WOActionGpsCheckResult(String uiMessage) {
        _uiMessage = uiMessage;
    }

    public String getUiMessage() {
        return _uiMessage;
    }
}
