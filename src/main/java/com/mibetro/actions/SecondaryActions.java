package com.mibetro.actions;

import com.mibetro.common.Displayable;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.wo.WorkOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions a secondary assignee takes on a picked-up work order; each one changes only the current
 * user's secondary status.
 */
public enum SecondaryActions implements Displayable {
    SECONDARY_START("Start"),
    SECONDARY_END("Pause"),
    SECONDARY_EN_ROUTE("En Route");

    private final String _displayableName;

    SecondaryActions(String displayableName) {
        _displayableName = displayableName;
    }

    @Override
    public String getDisplayableName() {
        return _displayableName;
    }

    /**
     * The actions that leave the current user's secondary status, in the order the primary
     * actions are offered: working offers en route and pause, en route offers pause and start,
     * any other status offers en route and start.
     */
    public static List<ActionMenuItem> getSecondaryActionsMenuItemTexts(WorkOrder workOrder, StaticDataManager staticData) {
        final List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();
        switch (workOrder.getCurrentUserSecondaryStatus()) {
            case WORKING:
                items.add(new ActionMenuItem(SECONDARY_EN_ROUTE));
                items.add(new ActionMenuItem(SECONDARY_END));
                break;
            case EN_ROUTE:
                items.add(new ActionMenuItem(SECONDARY_END));
                items.add(new ActionMenuItem(SECONDARY_START));
                break;
            default:
                items.add(new ActionMenuItem(SECONDARY_EN_ROUTE));
                items.add(new ActionMenuItem(SECONDARY_START));
                break;
        }
        return items;
    }

    /**
     * One entry of the "Choose action" pick list; it survives in the dialog's parcel.
     */
    public static class ActionMenuItem implements Displayable, MibetroParcelable {
        private final SecondaryActions _action;

        public ActionMenuItem(SecondaryActions action) {
            _action = action;
        }

        private ActionMenuItem(ParcelReader reader) {
            _action = (SecondaryActions) reader.readSerializable();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeSerializable(_action);
        }

        public SecondaryActions getAction() {
            return _action;
        }

        @Override
        public String getDisplayableName() {
            return _action.getDisplayableName();
        }
    }
}
