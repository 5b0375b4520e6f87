/*
 * Drives a team-work list screen of online work orders, where one TeamWorkRequestType decides
 * almost everything the screen does. The type chooses the permanent server filters in
 * createDataSource and the user filters in createFilters. It also chooses the title and scope menu
 * item, and the field layout that fillItemView gets from getUiFields and getFieldValue. Each row
 * shows up to three fields in separate text views, and DescriptionBuilder packs the remaining
 * fields into a fourth view. The request type and the optional assignee are written to and read
 * from parcels in the same order, so the model can be rebuilt.
 */
package com.mibetro.ui.teamwork;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.MibetroContext;
import com.mibetro.common.Tools;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.DateFilterType;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.data.Actions;
import com.mibetro.devbrand.R;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.teamwork.OnlineWOAssignee;
import com.mibetro.teamwork.TeamWorkRequestType;
import com.mibetro.ui.KnownUIFiltersFactory;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.wo.OnlineWorkOrder;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WOType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnlineWOListModel extends OnlineSelectionListModel<OnlineWorkOrder>{

	/**
	 * Fields a row can show. Empty takes a layout slot but yields no text. getFieldValue throws
	 * IllegalStateException for any value that has no case there.
	 */
	public enum OnlineWoListField{
		Empty,
		Number,
		Assignee,
		DueDate,
		WoStatus,
		PropertyName,
		WoType, ActionReason, ProviderWoNumber, RepairCode, WorkDescription, Site, Customer, Fake
	}

	// Joins short texts into comma-separated lines of limited length; longer texts get a line of their own.
	public static class DescriptionBuilder {
		/**
		 * The limit is compared against the current line length plus the new text length, without
		 * counting the ", " separator. For example, a line holding "ABC" plus a 32-character text
		 * gives 3 + 32 = 35, which is not over the limit, so the result is a 37-character line.
		 */
		private static final int MAX_LINE_SIZE = 35;

		/**
		 * Replaced with a new builder on each flush rather than cleared.
		 */
		private StringBuilder _lineBuilder = new StringBuilder(MAX_LINE_SIZE);
		private final StringBuilder _descriptionBuilder = new StringBuilder();


		/**
		 * Puts a newline only between lines, so the result never starts or ends with one.
		 */
		private void addLine(String newLine) {
			if (_descriptionBuilder.length() != 0)
				_descriptionBuilder.append("\n");
			_descriptionBuilder.append(newLine);
		}

		private void flushLineBuilder(){
			if (_lineBuilder.length() > 0) {
				addLine(_lineBuilder.toString());
				_lineBuilder = new StringBuilder(MAX_LINE_SIZE);
			}
		}

		/**
		 * Order is kept. For example, adding "A1" and then a 40-character text gives 2 + 40 > 35,
		 * so "A1" is flushed as its own line and the long text becomes the next line. A later
		 * short text then starts a fresh pending line.
		 */
		public void addText(String text) {
			// Null or empty texts are skipped, so Empty fields and missing values add no stray
			// commas.
			if (Tools.isEmpty(text))
				return;
			int len = text.length();

			if (_lineBuilder.length() + len > MAX_LINE_SIZE) {
				flushLineBuilder();
				addLine(text);
			} else {
				if (_lineBuilder.length() != 0)
					_lineBuilder.append(", ");
				_lineBuilder.append(text);
			}
		}

		/**
		 * Flushing first includes the pending short texts. A second call returns the same text,
		 * because the pending line is then empty.
		 */
		public String getText() {
			flushLineBuilder();
			return _descriptionBuilder.toString();
		}
	}

	/**
	 * Set by the public constructors or by readFromParcelImpl. Every other method switches on it
	 * or calls it.
	 */
	private TeamWorkRequestType _requestType;
	/**
	 * Stays null unless the model was built through getModelForWorkloadList or restored from a
	 * parcel.
	 */
	private OnlineWOAssignee _assignee;

	private OnlineWOListModel(ParcelReader parcelReader) {
		super(parcelReader);
	}

	public OnlineWOListModel(TeamWorkRequestType type) {
		super(UIFiltersPosition.AFTER_LIST, null);
		_requestType = type;
	}

	private OnlineWOListModel(TeamWorkRequestType type, OnlineWOAssignee assignee) {
		this(type);
		_assignee = assignee;
	}
	
	/**
	 * The only way to attach an assignee. The assignee narrows the server query and supplies the
	 * title's subtitle.
	 */
	public static OnlineWOListModel getModelForWorkloadList(OnlineWOAssignee assignee) {
		return new OnlineWOListModel(TeamWorkRequestType.WORKLOAD_ASSIGNEE, assignee);
	}

	/**
	 * Builds the ordered layout for the current request type. The first entries, up to three but
	 * never the last one, go to the three top views, and the rest go to the description. For
	 * example, CANCELLED gives Number, ActionReason, Empty, Assignee, WorkDescription. The top
	 * views show Number and ActionReason, the third view is hidden, and the description holds
	 * Assignee then WorkDescription. An unmatched type yields only WorkDescription.
	 */
	private List<OnlineWoListField> getUiFields() {
		ArrayList<OnlineWoListField> uiFields = new ArrayList<OnlineWoListField>();
		switch (_requestType) {
			case UNASSIGNED:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.WoType);
				uiFields.add(OnlineWoListField.DueDate);
				break;
			case WAITING_FOR_PICKUP:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.Assignee);
				uiFields.add(OnlineWoListField.DueDate);
				break;
			case PICKED_UP:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.Assignee);
				uiFields.add(OnlineWoListField.DueDate);
				break;
			case FLAGGED:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.Assignee);
				uiFields.add(OnlineWoListField.DueDate);
				uiFields.add(OnlineWoListField.ActionReason);
				uiFields.add(OnlineWoListField.Site);
				break;
			case COMPLETED:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.Assignee);
				uiFields.add(OnlineWoListField.WoType);
				uiFields.add(OnlineWoListField.RepairCode);
				break;
			case CANCELLED:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.ActionReason);
				uiFields.add(OnlineWoListField.Empty);
				uiFields.add(OnlineWoListField.Assignee);
				break;
			case ON_HOLD:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.Assignee);
				uiFields.add(OnlineWoListField.ActionReason);
				uiFields.add(OnlineWoListField.Site);
				break;
			case NEEDS_ACCEPTANCE:
				uiFields.add(OnlineWoListField.Customer);
				uiFields.add(OnlineWoListField.Site);
				uiFields.add(OnlineWoListField.Empty);
				uiFields.add(OnlineWoListField.Number);
				break;
			case WORKLOAD_ASSIGNEE:
				uiFields.add(OnlineWoListField.Number);
				uiFields.add(OnlineWoListField.WoStatus);
				uiFields.add(OnlineWoListField.Empty);
				uiFields.add(OnlineWoListField.Site);
				break;
			default:
				break;
		}
		// Added for every type, so WorkDescription is always the last entry and always lands in
		// the description.
		uiFields.add(OnlineWoListField.WorkDescription);
		return uiFields;
	}

	@Override
	public void fillListScreenTitle(BaseActivity activity) {
		String scopeDisplayableName = null;
		// Scope-enabled types show the current scope title as subtitle. The workload list shows
		// the assignee's name, and other types pass null.
		if (_requestType.isScopeEnabled()) {
			scopeDisplayableName = ScopeHandler.getCurrentTeamWorkScopeTitle(activity.getContext());
		}
		else if (_requestType == TeamWorkRequestType.WORKLOAD_ASSIGNEE) {
			scopeDisplayableName = _assignee.getDisplayableName();
			
		}
		activity.getActionBarWrapper().setTitle(activity, _requestType.getDisplayableName(), scopeDisplayableName);
	}

	@Override
	public void fillItemView(View baseItemView, OnlineWorkOrder wo, MibetroActivity activity) {
		// Despite its name, this holds the wo_list_item_fourth view, which receives the packed
		// description.
		final TextView thirdField = (TextView) baseItemView.findViewById(R.id.wo_list_item_fourth);
		final TextView[] fields = new TextView[] { (TextView) baseItemView.findViewById(R.id.wo_list_item_first),
				(TextView) baseItemView.findViewById(R.id.wo_list_item_second),
				(TextView) baseItemView.findViewById(R.id.wo_list_item_third) };
		// All three views are hidden first, so a field that is empty for this work order does not
		// keep text from an earlier fill of the same view.
		for (TextView field : fields) {
			field.setVisibility(View.GONE);
		}

		final List<OnlineWoListField> uiFields = getUiFields();
		// The bound min(size-1, 3) keeps the last entry out of the top views. For UNASSIGNED (size
		// 4), indices 0 to 2 go on top. For a two-entry list, only index 0 goes on top.
		for (int i = 0; i < Math.min(uiFields.size()-1, 3); i++) {
			String value = getFieldValue(wo, uiFields.get(i), activity.getContext());
			if (!Tools.isEmpty(value)) {
				fields[i].setText(value);
				fields[i].setVisibility(View.VISIBLE);
			}
		}

		DescriptionBuilder db = new DescriptionBuilder();
		// Starts where the first loop stopped, so each field is used exactly once. For FLAGGED
		// (size 6), the description gets ActionReason, Site and WorkDescription in that order.
		for (int i = Math.min(uiFields.size()-1, 3); i < uiFields.size(); i++)
			db.addText(getFieldValue(wo, uiFields.get(i), activity.getContext()));
		thirdField.setText(db.getText());
	}

	/**
	 * Returns null when a value is missing; callers then hide the view or skip the text. Ids of
	 * zero or less count as absent, a due date of 0 means no date, and an empty employee name
	 * shows as "Unassigned".
	 */
	public String getFieldValue(OnlineWorkOrder wo, OnlineWoListField field, MibetroContext context) {
		switch (field) {
			case Empty:
				return null;
			case Number:
				return wo.getNumber();
			case Assignee:
				return Tools.isEmpty(wo.getEmployeeName())  ? "Unassigned" : wo.getEmployeeName();
			case DueDate:
				return wo.getDueDate() != 0 ? DateTools.formatDateTime(wo.getDueDate()) : null;
			case WoStatus:
				if (wo.getStatusId() > 0) {
					WOStatus status = WOStatus.getByStatusId(wo.getStatusId());
					return (status != null) ? status.getDisplayableName() : null;
				}
				return null;
			case WoType:
				if (wo.getTypeId() > 0) {
					WOType type = WOType.valueOf(wo.getTypeId());
					return (type != null) ? type.getCaption() : null;
				}
				return null;
			case ActionReason:
				if (wo.getAttReasonId() > 0)
					return context.getStaticData().getActionReason(wo.getAttReasonId()).getDisplayableName();
				return null;
			case RepairCode:
				if (wo.getRepairCodeId() > 0)
					return context.getStaticData().getRepairCode(wo.getRepairCodeId()).getDisplayableName();
				return null;
			case WorkDescription:
				return wo.getDisplayableName();
			case Site:
				return wo.getSiteName();
			case Customer:
				return wo.getCustomerName();
			default:
				throw new IllegalStateException("Unknown field " + field);
		}
	}

	@Override
	public String getStateSettingKey() {
		// Appending the type id gives each request type its own saved list state.
		return super.getStateSettingKey() + _requestType.getTypeId();
	}

	@Override
	public boolean isRefreshMenuItem() {
		return true;
	}

	@Override
	public void onCreateListOptionsMenu(MibetroContext context, MenuBuilder menu) {
		super.onCreateListOptionsMenu(context, menu);

		// Only scope-enabled types get the change-scope item. ScopeHandler.addMenuItem further
		// requires the full scope selector mode.
		if (_requestType.isScopeEnabled()){
			ScopeHandler.addMenuItem(context, menu);
		}

	}
	
	@Override
	public DelegatedUIAction<BaseActivity> handleClickInTask(final OnlineWorkOrder record, DataSourceLoadingContext context) throws Exception {
		return new DelegatedUIAction<BaseActivity>() {
			@Override
			public void showUI(BaseActivity activity) {
				Intent intent = new Intent(activity, WODetailsActivity.class);

				intent.putExtra("storageWoId", StorageId.fromServerId(record.getServerId()));
				intent.putExtra("forcePrimary", true);
				intent.putExtra("concurrencyWoId", Integer.valueOf(record.getCid()));
				activity.startActivity(intent);
			}
		};
	}


	@Override
	public SearchOnlineListDataSource<OnlineWorkOrder> createDataSource() {
		BaseOnlineListDataSource<OnlineWorkOrder, OnlineWOListDataSource.OnlineWOListMessage> dataSource = new OnlineWOListDataSource();
		ArrayList<MessageFilter> filters = new ArrayList<MessageFilter>();
		filters.add(KnownMessageFiltersFactory.onlineWorkOrdersByRequestType(_requestType));
		if (_requestType.isScopeEnabled()) {
			MessageFilter scopeFilter = KnownMessageFiltersFactory.onlineWorkOrdersByScope();
			filters.add(scopeFilter);
		}
		if (_assignee != null && _assignee.getServerId() > 0)
			filters.add(KnownMessageFiltersFactory.createFilterByEmployeeId(_assignee.getServerId()));
		dataSource.setPermanentFilters(filters);
		return dataSource;
	}

	@Override
	public List<UIFilter> createFilters() {
		switch (_requestType) {
			case UNASSIGNED:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_DUE), KnownUIFiltersFactory
						.getFilterByDate(DateFilterType.DATE_CREATED), KnownUIFiltersFactory.getFilterByPriority(),
						KnownUIFiltersFactory.getFilterBySpecialty());
			case ON_HOLD:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_ACTION), KnownUIFiltersFactory
						.getFilterByActionReason(Actions.ACTION_ON_HOLD), KnownUIFiltersFactory.getFilterByAssignedEmployee());
			case CANCELLED:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByActionReason(Actions.ACTION_CANCEL),
						KnownUIFiltersFactory.getFilterByAssignedEmployee());
			case FLAGGED:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_DUE), KnownUIFiltersFactory
						.getFilterByDate(DateFilterType.DATE_CREATED), KnownUIFiltersFactory.getFilterByPriority(),
						KnownUIFiltersFactory.getFilterByActionReason(Actions.ACTION_NEED_ATTENTION));
			case WAITING_FOR_PICKUP:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_DUE), KnownUIFiltersFactory
						.getFilterByDate(DateFilterType.DATE_CREATED), KnownUIFiltersFactory.getFilterByPriority(),
						KnownUIFiltersFactory.getFilterBySpecialty());
			case PICKED_UP:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_DUE), KnownUIFiltersFactory
						.getFilterByDate(DateFilterType.DATE_CREATED), KnownUIFiltersFactory.getFilterByPriority(),
						KnownUIFiltersFactory.getFilterBySpecialty(), KnownUIFiltersFactory.getFilterByAssignedEmployee());
			case COMPLETED:
				return Arrays.<UIFilter>asList(KnownUIFiltersFactory.getFilterByAssignedEmployee());
			case NEEDS_ACCEPTANCE:
				return Arrays.asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_DUE),
						KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_CREATED),
						KnownUIFiltersFactory.getFilterByPriority(),
						KnownUIFiltersFactory.getFilterBySpecialty());
			case WORKLOAD_ASSIGNEE:
				return Arrays.<UIFilter>asList(KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_DUE),
							KnownUIFiltersFactory.getFilterByDate(DateFilterType.DATE_CREATED), KnownUIFiltersFactory.getFilterByPriority());
			default:
				return Collections.emptyList();
		}
	}

	@Override
	public View createItemView(Context context, LayoutInflater inflater) {
		return inflater.inflate(R.layout.wo_list_item, null);
	}

	@Override
	public void readFromParcelImpl(ParcelReader parcelReader) {
		super.readFromParcelImpl(parcelReader);
		// Must read in the same order writeToParcelImpl writes: base state, request type, then the
		// assignee, which may be null.
		_requestType = (TeamWorkRequestType)parcelReader.readSerializable();
		_assignee = (OnlineWOAssignee)parcelReader.readMibetroParcelable();
	}

	@Override
	public void writeToParcelImpl(ParcelWriter parcelWriter) {
		super.writeToParcelImpl(parcelWriter);
		parcelWriter.writeSerializable(_requestType);
		parcelWriter.writeMibetroParcelable(_assignee);
	}

}
