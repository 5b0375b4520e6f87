package com.mibetro.actions;

/** Chosen actions types
 * Binds each action type to the char code of the action type on the server
 */
public enum ActionType {
    // This letter corresponds to ActionType on SERVER (!)
    PICKUP('p'),
    START('s'),
    NEED_ATTN('a'),
    COMPLETE('c'),
    REOPEN('r'),
    ONHOLD('h'),
    CANCEL('n'),
    PAUSE('u'),
    EN_ROUTE('e'),
    ACCEPT('t'),
    /* Secondary action types, sharing the code of the linked action */ 
    SECONDARY_START(START),
    SECONDARY_END(PAUSE),
    SECONDARY_EN_ROUTE(EN_ROUTE);
    private char code;

    private ActionType(char code) {
        this.code = code;
    }

    public char getCode() {
        return this.code;
    }

    /**
     * The linked constant must be declared earlier so its code is already set.
     */
    private ActionType(ActionType link) {
        this.code = link.getCode();
    }
}
