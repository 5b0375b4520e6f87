/*
 * Lists the reasons a location message can carry, each with display text and a one-character code.
 * Codes are shared, for example 'W' for most work-order steps and 'F' for reject and flag events.
 * The secondary constants copy their primary constant's text and code, so the code alone cannot
 * tell them apart.
 */
package com.mibetro.gps;

public enum GpsReason {
    LOGGED_IN_REASON("Logged In", 'L'),
    TIME_REASON("Time", 'T'),
    PICK_UP_REASON("Picked Up", 'W'),
    EN_ROUTE_REASON("En Route", 'W'),
    START_REASON("Started", 'W'),
    PAUSE_REASON("Paused", 'W'),
    COMPLETE_REASON("Completed", 'W'),
    CANCEL_REASON("Cancelled: ", 'W'),
    ON_HOLD_REASON("Put On Hold: ", 'W'),
    PICK_UP_AND_START_REASON("Picked Up And Started", 'W'),
    REOPEN_REASON("ReOpened", 'W'),
    ACCEPT_REASON("Accepted", 'W'),
    ACCEPT_PICKUP_REASON("Accepted and Picked Up", 'W'),
    REASSIGN_REASON("Reassigned", 'R'),
    INVOICE_NOT_PREPARED_REASON("Invoice Not Prepared", 'I'),
    INVOICE_PREPARED_REASON("Invoice Prepared", 'I'),
    INVOICE_CUSTOM_REASON("Invoice", 'I'),
    USER_FIX_REASON("User Requested Fix", 'U'),
    LOGGED_OUT_REASON("Logged Out", 'O'),
    SHIFT_START_REASON("Start Shift", 'G'),
    SHIFT_END_REASON("End Shift", 'H'),
    BREAK_START_REASON("Start Break", 'J'),
    BREAK_END_REASON("End Break", 'K'),
    REJECT_REASON("Rejected", 'F'),
    SET_FLAG_REASON("Flagged: ", 'F'),
    CANCEL_FLAG_REASON("Flag Cancelled", 'F'),
    /**
     * Can refer to EN_ROUTE_REASON because that constant is declared, and constructed, above.
     */
    SECONDARY_EN_ROUTE_REASON(EN_ROUTE_REASON),
    SECONDARY_START_REASON(START_REASON),
    SECONDARY_PAUSE_REASON(PAUSE_REASON);

    public char getCode() {
        return _code;
    }

    public String getReason() {
        return _reason;
    }

    private String _reason;
    private char _code;

    GpsReason(String reason, char code) {
        _reason = reason;
        _code = code;
    }

    /**
     * Copies both values from an earlier constant instead of repeating them.
     */
    GpsReason(GpsReason gpsReason) {
        _reason = gpsReason.getReason();
        _code = gpsReason.getCode();
    }
}
