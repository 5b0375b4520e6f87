/*
 * Shows the team work summary: one row per TeamWorkItem loaded online for the current scope, each
 * leading to a deeper list. The nested DataSource sends a TeamWorkMessage carrying the scope
 * filter and returns the items that come back. fillItemView renders each row, onClick opens either
 * the workload assignee list or a work order list for the item's request type, and onFillUI puts
 * the current scope in the title.
 */
package com.mibetro.ui.teamwork;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.ParcelableListDataSource;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.teamwork.TeamWorkItem;
import com.mibetro.teamwork.TeamWorkItemType;
import com.mibetro.teamwork.TeamWorkMessage;

import java.util.ArrayList;

public class TeamWorkActivity extends BaseListActivity<TeamWorkItem, TeamWorkActivity.DataSource> {

    @Override
    public View createItemView(LayoutInflater inflater) {
        DefaultFieldLayout layout = new DefaultFieldLayout(this);
        layout.setLabelAndSmallValueWeights();
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addRefreshMenuItem();
        ScopeHandler.addMenuItem(getContext(), menuBuilder);
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        return new DataSource();
    }

    @Override
    public void fillItemView(View view, TeamWorkItem teamWorkItem) {
        DefaultFieldLayout layout = (DefaultFieldLayout)view;
        layout.setLabel(teamWorkItem.getType().getDisplayableName());
        // Value reads the count, then the overdue count in brackets; for example, count 12 and
        // overdue 3 give "12 (3)".
        layout.setValue(String.valueOf(teamWorkItem.getCount()) + " (" + teamWorkItem.getOverdueCount() + ")");
        // INVISIBLE rather than GONE keeps the value's space, so the row keeps its layout when the
        // type has no count.
        layout.getValueView().setVisibility(teamWorkItem.getType().hasCount() ? View.VISIBLE : View.INVISIBLE);
        layout.setArrow(true);
    }

    @Override
    public void onClick(TeamWorkItem teamWorkItem) {
        // WORKLOAD goes through an assignee list first; every other type opens its work orders
        // directly by request type.
        if (teamWorkItem.getType() == TeamWorkItemType.WORKLOAD) {
            new WorkloadAssigneeListModel().showFirstActivity(this);
        } else {
            new OnlineWOListModel(teamWorkItem.getType().getRequestType()).showFirstActivity(this);
        }
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        String scopeTitle = ScopeHandler.getCurrentTeamWorkScopeTitle(getContext());
        // An empty or null scope title becomes null, so no subtitle text is passed.
        getActionBarWrapper().setTitle(this, "Team Work", Tools.isEmpty(scopeTitle) ? null : scopeTitle);
    }

    public static class DataSource extends ParcelableListDataSource<TeamWorkItem> {

        public DataSource() {
        }

        /**
         * Restores the list data source from a parcel through the base class.
         */
        public DataSource(ParcelReader parcelReader) {
            super(parcelReader);
        }

        @Override
        public ArrayList<TeamWorkItem> loadDataList(boolean pageStart, DataSourceLoadingContext context) throws Exception {
            TeamWorkMessage message = new TeamWorkMessage(KnownMessageFiltersFactory.onlineWorkOrdersByScope());
            context.sendMessageOnline(message);
            return message.getTeamWorkItems();
        }
    }

}
