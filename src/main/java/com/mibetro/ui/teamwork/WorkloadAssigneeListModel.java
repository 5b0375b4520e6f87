/*
 * Drives the workload screen: a selectable online list of assignees, each row showing a name and a
 * work order count. Data comes from WorkloadAssigneeListDataSource. Picking a row builds the work
 * order list model for that assignee inside a task and returns an action that shows it. The model
 * also adds a work-order-count filter shown after the list, the scope menu item, and a title made
 * of the workload name and the current scope.
 */
package com.mibetro.ui.teamwork;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.MibetroContext;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.teamwork.OnlineWOAssignee;
import com.mibetro.teamwork.TeamWorkRequestType;
import com.mibetro.ui.KnownUIFiltersFactory;

import java.util.Arrays;
import java.util.List;

public class WorkloadAssigneeListModel extends OnlineSelectionListModel<OnlineWOAssignee> {

    /**
     * Restores the model from a parcel; callers use the public constructor.
     */
    private WorkloadAssigneeListModel(ParcelReader parcelReader) {
        super(parcelReader);
    }

    public WorkloadAssigneeListModel() {
        super(OnlineSelectionListModel.UIFiltersPosition.AFTER_LIST, null);
    }

    @Override
    public SearchOnlineListDataSource<OnlineWOAssignee> createDataSource() {
        return new WorkloadAssigneeListDataSource();
    }

    @Override
    public View createItemView(Context context, LayoutInflater inflater) {
        return new DefaultFieldLayout(context);
    }

    @Override
    public void fillItemView(View view, OnlineWOAssignee workloadAssigneeItem, MibetroActivity activity) {
        DefaultFieldLayout layout = (DefaultFieldLayout) view;
        layout.setLabel(workloadAssigneeItem.getDisplayableName());
        layout.setValue(String.valueOf(workloadAssigneeItem.getCount()));
        layout.setLabelAndSmallValueWeights();
        layout.setArrow(true);
    }

    @Override
    public DelegatedUIAction<BaseActivity> handleClickInTask(OnlineWOAssignee workloadAssigneeItem, DataSourceLoadingContext context) throws Exception {
        // This method only prepares the list using the loading context; the returned action is
        // what opens it.
        OnlineWOListModel onlineWOListModel = OnlineWOListModel.getModelForWorkloadList(workloadAssigneeItem);
        return onlineWOListModel.createShowListActivityInTask(context);
    }

    @Override
    public List<UIFilter> createFilters() {
        // Returns a fixed-size list holding one filter.
        return Arrays.asList(
                new UIFilter[]{KnownUIFiltersFactory.getFilterByWOCount("WOs Count")}
        );
    }

    @Override
    public void onCreateListOptionsMenu(MibetroContext context, MenuBuilder menuBuilder) {
        super.onCreateListOptionsMenu(context, menuBuilder);
        ScopeHandler.addMenuItem(context, menuBuilder);
    }

    @Override
    public void fillListScreenTitle(BaseActivity activity) {
        String scopeTitle = ScopeHandler.getCurrentTeamWorkScopeTitle(activity.getContext());
        // Unlike the team work screen, the scope title is passed as is, even when empty.
        activity.getActionBarWrapper().setTitle(activity, TeamWorkRequestType.WORKLOAD.getDisplayableName(), scopeTitle);
    }

}
