/*
 * Static helpers that build the message filters used by list requests, each mapping one value onto
 * a fixed attribute name through the common filter classes. FilterByParentServerId is reused under
 * "xe", "pid", "t" and "id", so the attribute name, not the class, decides what the request
 * filters on. History filters come as a pair: a text pattern for the mode code and an id filter
 * chosen by mode. The scope filter stores no scope and reads the current one only when the request
 * is written.
 */
package com.mibetro.filters;

import com.mibetro.common.filters.CommonKnownMessageFiltersFactory;
import com.mibetro.common.filters.FilterByBoolean;
import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.FilterByTextPattern;
import com.mibetro.common.filters.FilterByWOServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.teamwork.TeamWorkRequestType;
import com.mibetro.ui.wo.history.HistoryMode;

import java.util.List;

public class KnownMessageFiltersFactory extends CommonKnownMessageFiltersFactory {

	public static MessageFilter createFilterByEmployeeId(int assignedEmployeeId) {
		return new FilterByParentServerId("xe", assignedEmployeeId);
	}

	public static MessageFilter createFilterByWoIdContext(StorageId storageId) {
		return new FilterByWOServerId(storageId);
	}

	public static MessageFilter createGroupsOnlyFlatRateItemsFilter(boolean groupsOnly) {
		return new FilterByBoolean("g", groupsOnly);
	}

	public static MessageFilter createCategoryFlatRateItemsFilter(int categoryId) {
		return new FilterByParentServerId("pid", categoryId);
	}

	public static MessageFilter createModelsFilter(int categoryId) {
		return new FilterByParentServerId("t", categoryId);
	}


	/**
	 * In LOCATION mode the parent id is wrapped as a local StorageId and given to
	 * FilterByWOServerId. Every other mode sends it directly under "id" as a parent server id.
	 */
	private static MessageFilter createHistoryWOContextIdFilter(int parentId, HistoryMode hMode) {
		if (HistoryMode.LOCATION == hMode) {
			return new FilterByWOServerId("id", StorageId.fromLocalId(parentId));
		}
		return new FilterByParentServerId("id", parentId);
	}

	/**
	 * Adds two filters to the caller's list in this order: the mode code under "m", then the id
	 * filter for that mode.
	 */
	public static void addHistoryWOFilter(List<MessageFilter> filters, int parentId, HistoryMode hMode) {
		filters.add(new FilterByTextPattern("m", hMode.getCode()));
		filters.add(createHistoryWOContextIdFilter(parentId, hMode));
	}

  public static MessageFilter onlineWorkOrdersByRequestType(TeamWorkRequestType requestType) {
    return new FilterByParentServerId("t", requestType.getTypeId());
  }

  public static MessageFilter onlineWorkOrdersByScope() {
    return new TeamWorkFilterByScope();
  }
}
