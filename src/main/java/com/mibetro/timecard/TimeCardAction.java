/*
 * Time card actions with the integer ids that TimeCardMessage sends. fromInt scans every value
 * linearly and throws a RuntimeException for an unknown id such as 8.
 */
package com.mibetro.timecard;

public enum TimeCardAction {
    SHIFT_START(1), SHIFT_END(2), BREAK_START(3), BREAK_END(4), LOGIN(5), LOGOUT(6), UPDATE(7);

    private final int actionId;

    TimeCardAction(int actionId) {
        this.actionId = actionId;
    }

    public static TimeCardAction fromInt(int i) {
        for (TimeCardAction item : TimeCardAction.values()) {
            if (item.toInt() == i)
                return item;
        }

        throw new RuntimeException("Time card action not found. Action ID:" + i);
    }

    public int toInt() {
        return actionId;
    }
}
