/*
 * Supplies the online list of workload assignees. Each request is a WorkloadAssigneeListMessage
 * whose filters narrow the query to the workload request type and the current team work scope.
 */
package com.mibetro.ui.teamwork;

import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.teamwork.OnlineWOAssignee;
import com.mibetro.teamwork.TeamWorkRequestType;

import java.util.ArrayList;

public class WorkloadAssigneeListDataSource extends BaseOnlineListDataSource<OnlineWOAssignee, WorkloadAssigneeListDataSource.WorkloadAssigneeListMessage> {

    public WorkloadAssigneeListDataSource() {
        super();
    }

    public WorkloadAssigneeListDataSource(ParcelReader reader) {
        super(reader);
    }

    @Override
    public WorkloadAssigneeListMessage createMessage() {
        return new WorkloadAssigneeListMessage();
    }

    @Override
    public void fillMessageFilters(ArrayList<MessageFilter> messageFilters) {
        // Keeps whatever filters the base class adds and appends the workload and scope filters
        // after them.
        super.fillMessageFilters(messageFilters);
        messageFilters.add(KnownMessageFiltersFactory.onlineWorkOrdersByRequestType(TeamWorkRequestType.WORKLOAD));
        messageFilters.add(KnownMessageFiltersFactory.onlineWorkOrdersByScope());
    }

    public static class WorkloadAssigneeListMessage extends SimpleOnlineListMessage<OnlineWOAssignee> {
        public WorkloadAssigneeListMessage() {
            // Passes fixed request and element codes, with OnlineWOAssignee as the item class.
            super("owl", OnlineWOAssignee.class, "w");
        }
    }

}
