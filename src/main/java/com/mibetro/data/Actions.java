/*
 * Lists the user actions on work orders, each with a caption, one or two ActionType values and a
 * flag for whether a reason must be picked. toString returns the caption, and fromString finds a
 * constant by that caption or throws RuntimeException. Set Flag, Remove Flag and Reject share one
 * action type and differ only in caption or flag.
 */
package com.mibetro.data;

import com.mibetro.actions.ActionType;
import com.mibetro.common.Displayable;

public enum Actions implements Displayable
{
    ACTION_PICKUP("Pick Up", false, ActionType.PICKUP),
    ACTION_PICKUP_START("Pick Up and Start", false, ActionType.PICKUP, ActionType.START),
    ACTION_EN_ROUTE("En Route", false, ActionType.EN_ROUTE),
    ACTION_START("Start", false, ActionType.START),
    ACTION_REOPEN("Re-Open", false, ActionType.REOPEN),
    ACTION_PAUSE("Pause", false, ActionType.PAUSE),
    ACTION_COMPLETE("Complete", false, ActionType.COMPLETE),
    ACTION_REJECT("Reject", false, ActionType.NEED_ATTN),
    ACTION_CANCEL("Cancel", true, ActionType.CANCEL),
    ACTION_ON_HOLD("On Hold", true, ActionType.ONHOLD),
    ACTION_NEED_ATTENTION("Set Flag", true, ActionType.NEED_ATTN),
    ACTION_CLEAR_NEED_ATTENTION("Remove Flag", false, ActionType.NEED_ATTN),
    ACTION_ACCEPT("Accept", false, ActionType.ACCEPT),
    ACTION_ACCEPT_PICKUP("Accept and Pick Up", false, ActionType.ACCEPT, ActionType.PICKUP),
    /**
     * Shares the caption "Reject" with ACTION_REJECT, so fromString("Reject") always returns
     * ACTION_REJECT, the first one declared.
     */
    ACTION_REJECT_WON("Reject", true, ActionType.CANCEL);

    private final String _action;
    private ActionType[] _actionTypes;
    private boolean _requiresReasonSelection;

    private Actions(final String action, boolean requiresReason, final ActionType... types)
    {
        _action = action;
        _actionTypes = types;
        _requiresReasonSelection = requiresReason;
    }

    public static Actions fromString(String action)
    {
        for (Actions actionType : values())
        {
            // Compares the caption, not the constant name, so "Pick Up" matches and
            // "ACTION_PICKUP" throws.
            if (actionType.toString().equals(action))
            {
                return actionType;
            }
        }
        throw new RuntimeException("Action not found!");
    }

    public ActionType[] getActionTypes()
    {
        return _actionTypes;
    }

    @Override
    public String getDisplayableName()
    {
        return _action;
    }

    public ActionType getFirstActionType()
    {
        // Each constant passes at least one type, so index 0 exists; for combined actions it is
        // the step listed first, e.g. PICKUP for "Pick Up and Start".
        return _actionTypes[0];
    }

    public boolean isRequiresReasonSelection()
    {
        return _requiresReasonSelection;
    }

    @Override
    public String toString()
    {
        return _action;
    }
}
