/*
 * Filter model offering only the action reasons that fit one action; the action is kept across
 * parceling and narrows the static-data query.
 */
package com.mibetro.ui.filters;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.filters.StaticDataFilterModel;
import com.mibetro.data.Actions;
import com.mibetro.staticdata.ActionReason;

import java.util.List;

public class ActionReasonFilterModel extends StaticDataFilterModel<ActionReason>
{
    private Actions _action;

    public ActionReasonFilterModel(Actions action)
    {
        super(ActionReason.class, "Choose Action Reason");
        _action = action;
    }

    public ActionReasonFilterModel(ParcelReader pr)
    {
        super(pr);
        _action = (Actions)pr.readSerializable();
    }

    @Override
    public List<ActionReason> loadStaticDataList(final DataSourceLoadingContext context)
    {
        // Only reasons matching the code of the action's first action type are returned.
        return context.getStaticData().getActionReasonsForFilter(_action.getFirstActionType().getCode());
    }

    @Override
    public void writeToParcel(ParcelWriter pw)
    {
        super.writeToParcel(pw);
        // Written after the parent's state, matching the read order in the parcel constructor.
        pw.writeSerializable(_action);
    }
}
