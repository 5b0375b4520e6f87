/*
 * Builds the list screen for searching online work orders. The superclass asks it for a data
 * source, for the pattern filters shown before the list, for row views and for the action to take
 * on a tapped row. The data source adds a SEARCH request-type filter to every request. Users
 * narrow the results by work order number, customer or contact patterns, keyed "wn", "cs" and
 * "cn". Tapping a row returns a wrapper that opens WODetailsActivity for that order, found through
 * a storage id built from its server id.
 */
package com.mibetro.ui.wo.find;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFilterByPattern;
import com.mibetro.devbrand.R;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.teamwork.TeamWorkRequestType;
import com.mibetro.ui.teamwork.OnlineWOListDataSource;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.wo.OnlineWorkOrder;

import java.util.Arrays;
import java.util.List;

public class FindWoListModel extends OnlineSelectionListModel<OnlineWorkOrder> {
	private static final TerminologyString FIND_WO = new TerminologyString("Find %s", TerminologyValues.ABBR_WO);
    private static final TerminologyString WO_NUMBER = new TerminologyString("%s#", TerminologyValues.ABBR_WO);
	private static final TerminologyString CUSTOMER = new TerminologyString(TerminologyValues.CUSTOMER);

	public FindWoListModel() {
		// Filters go before the list, and the same terminology-formatted "Find ..." text is passed
		// for both string arguments.
		super(UIFiltersPosition.BEFORE_LIST, FIND_WO.toString(), FIND_WO.toString());
	}
	
	@Override
	public SearchOnlineListDataSource<OnlineWorkOrder> createDataSource() {
		OnlineWOListDataSource dataSource = new OnlineWOListDataSource();
		// Every request carries the SEARCH request-type filter.
		dataSource.setPermanentFilters(Arrays.asList(KnownMessageFiltersFactory.onlineWorkOrdersByRequestType(TeamWorkRequestType.SEARCH)));
		return dataSource;
	}
	
	@Override
	public List<UIFilter> createFilters() {
		// Casting the first element makes Arrays.asList produce a List<UIFilter> that matches the
		// return type, not a list of the pattern subclass.
		return Arrays.asList((UIFilter)new UIFilterByPattern(WO_NUMBER.toString(), "wn"), new UIFilterByPattern(CUSTOMER.toString(), "cs"), new UIFilterByPattern("Contact", "cn"));
	}
	
	@Override
	public View createItemView(Context context, LayoutInflater inflater) {
		// Inflating with a null parent means layout parameters declared on the row's root element
		// are not applied.
		return inflater.inflate(R.layout.findwo_list_item, null);
	}

	@Override
	public void fillItemView(View view, final OnlineWorkOrder wo, MibetroActivity activity) {
		TextView number = (TextView)view.findViewById(R.id.findwo_item_number);
		TextView desc = (TextView)view.findViewById(R.id.findwo_item_description);

		number.setText(wo.getNumber());
		desc.setText(wo.getDisplayableName());
	}
	
	@Override
	public DelegatedUIAction<BaseActivity> handleClickInTask(final OnlineWorkOrder loadedWo, DataSourceLoadingContext context) throws Exception {
		Intent newActivityIntent = new Intent();
		// "storageWoId" is the same extra key that the details screens read. The server id is
		// turned into a StorageId before it is sent.
		newActivityIntent.putExtra("storageWoId", StorageId.fromServerId(loadedWo.getServerId()));
		// The intent carries no target class. The wrapper is given WODetailsActivity separately
		// and resolves the screen later.
		return new ActivityIntentWrapper(newActivityIntent, WODetailsActivity.class);
	}
	
	/**
	 * Restores the model from a parcel. This class has no fields of its own to read.
	 */
	private FindWoListModel(ParcelReader reader) {
		super(reader);
	}
}
