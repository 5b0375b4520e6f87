/*
 * Lists past work orders for a location or a piece of equipment. The public constructor sets the
 * mode, the context id and a work order storage id. writeToParcelImpl and readFromParcelImpl write
 * and read them in the same order, so the model survives parcelling. createDataSource turns these
 * three values into permanent filters on the "sh" history request, and users refine it with date,
 * employee, status and type filters shown after the list. A tapped row opens WODetailsActivity
 * marked as historical.
 */
package com.mibetro.ui.wo.history;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.common.filters.FilterByWOServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.DateFilterType;
import com.mibetro.common.ui.filters.StaticDataFilterModel;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFilterByDate;
import com.mibetro.common.ui.filters.UIFilterByStaticData;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.devbrand.R;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.staticdata.SubType;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.KnownUIFiltersFactory;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.wo.OnlineWorkOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryWOListModel extends OnlineSelectionListModel<OnlineWorkOrder> {
	private HistoryMode _mode;
	private int _contextId;
	private StorageId _woStorageId;

    private HistoryWOListModel(ParcelReader reader) {
		super(reader);
	}
	
	@Override
	public SearchOnlineListDataSource<OnlineWorkOrder> createDataSource() {
		SimpleOnlineListDataSource<OnlineWorkOrder, HistoryWOListMessage> dataSource = 
			new SimpleOnlineListDataSource<OnlineWorkOrder, HistoryWOListModel.HistoryWOListMessage>(HistoryWOListMessage.class);
		ArrayList<MessageFilter> permanentFilters = new ArrayList<MessageFilter>();
		// The factory appends the context and mode filters to the list. The server-id filter then
		// adds the work order this history belongs to.
		KnownMessageFiltersFactory.addHistoryWOFilter(permanentFilters, _contextId, _mode);
		permanentFilters.add(new FilterByWOServerId(_woStorageId));
		dataSource.setPermanentFilters(permanentFilters);
		return dataSource;
	}

	@Override
	public List<UIFilter> createFilters() {
		// The cast on the first element makes Arrays.asList infer List<UIFilter> across the four
		// different filter classes.
		return Arrays.asList((UIFilter)new UIFilterByDate(DateFilterType.DATE_ACTION),
					         (UIFilter)KnownUIFiltersFactory.getFilterByAssignedEmployee(),
							 (UIFilter)KnownUIFiltersFactory.createFilterByStatus(),
							 (UIFilter)new UIFilterByStaticData<SubType>(TerminologyString.format("%s Type", TerminologyValues.ABBR_WO), 
																	  new StaticDataFilterModel<SubType>(SubType.class, "Choose Type"), 
																	  "t")
										 );
	}
	
	@Override
	public View createItemView(Context context, LayoutInflater inflater) {
		return inflater.inflate(R.layout.historical_wo_item, null);
	}

	@Override
	public String getStateSettingKey() {
		// Adding the mode keeps the saved state of the two modes separate. For example, a base key
		// K becomes "K_LOCATION" or "K_EQUIPMENT".
		return super.getStateSettingKey()+"_"+_mode.toString();
	}

	@Override
	public void readFromParcelImpl(ParcelReader reader) {
		super.readFromParcelImpl(reader);
		// The read order (int, code string, serializable) must match writeToParcelImpl exactly, or
		// every later value is read wrongly.
		_contextId = reader.readInt();
		// The mode is rebuilt from its code, and an unknown code throws from getByCode.
		_mode = HistoryMode.getByCode(reader.readString());
		_woStorageId = (StorageId)reader.readSerializable();
	}

	@Override
	public void writeToParcelImpl(ParcelWriter writer) {
		super.writeToParcelImpl(writer);
		writer.writeInt(_contextId);
		// The mode is stored by its code ("w" or "e"), not by its enum name, so getByCode is what
		// restores it.
		writer.writeString(_mode.getCode());
		writer.writeSerializable(_woStorageId);
	}

	public HistoryWOListModel(HistoryMode mode, int contextId, StorageId woId) {
		// Filters are placed after the list. The title comes from the mode, for example "%s
		// Service" filled with the site term for LOCATION.
		super(UIFiltersPosition.AFTER_LIST, mode.getUiTitle());
		_mode = mode;
		_contextId = contextId;
		_woStorageId = woId;
	}

	@Override
	public void fillItemView(View view, final OnlineWorkOrder woRecord, MibetroActivity activity) {
		TextView number = (TextView)view.findViewById(R.id.historical_wo_item_first);
		TextView date = (TextView)view.findViewById(R.id.historical_wo_item_second);
		TextView desc = (TextView)view.findViewById(R.id.historical_wo_item_third);

		number.setText(woRecord.getNumber());
		date.setText(DateTools.formatDateTimeAMPM(woRecord.getLastActionDate(), false));
		desc.setText(woRecord.getDisplayableName());
	}
	
	@Override
	public DelegatedUIAction<BaseActivity> handleClickInTask(final OnlineWorkOrder record, DataSourceLoadingContext context) throws Exception {
		// The action builds an explicit intent and starts the details screen itself. The
		// "historical" extra tells that screen the order comes from history.
		return new DelegatedUIAction<BaseActivity>() {
			@Override
			public void showUI(BaseActivity newActivity) {
				Intent newActivityIntent = new Intent(newActivity, WODetailsActivity.class);
				newActivityIntent.putExtra("storageWoId", StorageId.fromServerId(record.getServerId()));
				newActivityIntent.putExtra("historical", true);
				newActivity.startActivity(newActivityIntent);
			}
		};
	}

	/**
	 * createDataSource passes this class to SimpleOnlineListDataSource. Its no-argument
	 * constructor fixes the request code "sh" and the OnlineWorkOrder item type.
	 */
	public static class HistoryWOListMessage extends SimpleOnlineListMessage<OnlineWorkOrder> {
        public HistoryWOListMessage() {
            super("sh", OnlineWorkOrder.class, "w");
        }

	}

}
