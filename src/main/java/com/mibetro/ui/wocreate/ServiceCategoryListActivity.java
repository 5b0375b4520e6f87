/*
 * Lets the user pick a service category while creating a work order, and moves the creation wizard
 * on from that choice. The static showServiceCategoryList loads categories for the work order's
 * location. With exactly one result it skips this screen and goes straight to the service step;
 * otherwise it launches this activity with the loaded data source and a WizardHandler. Each tap is
 * handed to the stored Handler on a background task, which records the category in CreateWOData
 * and then either auto-selects a single service or opens ServiceListActivity. The handler is saved
 * and restored with the activity state.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.view.View;

import com.mibetro.common.filters.FilterByName;
import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.ServiceCategory;
import com.mibetro.wo.create.ServiceTask;

import java.util.ArrayList;
import java.util.Iterator;

public class ServiceCategoryListActivity extends
		BaseOnlineListSearchActivity<ServiceCategory, SimpleOnlineListDataSource<ServiceCategory, ServiceCategoryListActivity.ServiceCategoryListMessage>> {
	/**
	 * Read from the launching intent's "selection_handler" extra in createDataSource and replaced
	 * from saved state in restoreDataState. onClick delegates every tap to it.
	 */
	private Handler _handler;

	/**
	 * Wizard step that stores the chosen category in the CreateWOData draft and picks the next
	 * screen. It passes the same draft to the service-list handler it creates.
	 */
	public static class WizardHandler implements Handler {
		private final CreateWOData _data;

		public WizardHandler(CreateWOData data) {
			_data = data;
		}

		/**
		 * Reads back exactly what writeToParcel writes: one MibetroParcelable. Keep both in the
		 * same order if fields are added.
		 */
		private WizardHandler(ParcelReader parcelReader) {
			_data = (CreateWOData) parcelReader.readMibetroParcelable();
		}

		@Override
		public DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, ServiceCategory listItem,
				boolean isExactLocation) throws Exception {
			_data.setCategory(listItem, isExactLocation);
			DelegatedUIAction result;
			SimpleOnlineListDataSource<ServiceTask, ServiceListActivity.ServiceListMessage> records = ServiceListActivity
					.createStandAloneDataSource(listItem.getModelId());
			// The record count must be known before choosing the next screen, so the services are
			// loaded here rather than by the next activity.
			records.loadData(false, context);
			// With exactly one service, it is selected directly with true as the suggest flag, and
			// that handler's action (opening the description screen) is returned, so no one-item
			// list is shown. With zero or several services, the list is opened instead.
			if (records.getRecords().size() == 1) {
				ServiceListActivity.WizardHandler wizardHandler = new ServiceListActivity.WizardHandler(_data);
				result = wizardHandler.handle(context, records.getRecords().get(0), true);
			} else {
				Intent intent = new Intent(context.getAndroidContext(), ServiceListActivity.class);
				// Hands over the already-loaded data source together with a handler for the next
				// wizard step.
				IntentHelper.putDataSource(intent, records);
				IntentHelper.putExtra(intent, "selection_handler", new ServiceListActivity.WizardHandler(_data));
				result = new ActivityIntentWrapper(intent, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
			}
			return result;
		}

		@Override
		public void writeToParcel(ParcelWriter parcelWriter) {
			parcelWriter.writeMibetroParcelable(_data);
		}
	}

	/**
	 * Online list request for categories. It keeps the response's "pid" attribute and flags any
	 * returned category whose server id equals it as fake.
	 */
	public static class ServiceCategoryListMessage extends SimpleOnlineListMessage<ServiceCategory> {
		private int _pid;

		public ServiceCategoryListMessage() {
			super("al", ServiceCategory.class, "a");
		}

		@Override
		public void handleCustomResponseAttributes(XmlResponseElement element) {
			super.handleCustomResponseAttributes(element);
			// parseChildren compares against this value. If parseChildren runs first for a
			// response, it sees the previous response's value, or 0 before any response.
			_pid = element.getIntAttribute("pid");
		}

		@Override
		public ArrayList<ServiceCategory> parseChildren(XmlResponseElement element) {
			ArrayList result = super.parseChildren(element);
			Iterator iter = result.iterator();
			while (iter.hasNext()) {
				ServiceCategory item = (ServiceCategory) iter.next();
				// Example: with pid 12, a category whose server id is 12 stays in the list but is
				// marked fake; the others are left untouched.
				if (item.getServerId() == _pid) {
					item.setFake(true);
				}
			}
			return result;
		}
	}

	public interface Handler extends MibetroParcelable {
		DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, ServiceCategory listItem,
				boolean isExactLocation) throws Exception;
	}

	/**
	 * Builds an unloaded data source limited to children of parentId. isSuggest picks the
	 * name-filter argument "w" instead of "s". Callers must call loadData before reading records.
	 */
	public static SimpleOnlineListDataSource<ServiceCategory, ServiceCategoryListMessage> createStandAloneDataSource(
			int parentId, boolean isSuggest) {
		SimpleOnlineListDataSource dataSource = new SimpleOnlineListDataSource(ServiceCategoryListMessage.class);
		ArrayList filters = new ArrayList();
		filters.add(new FilterByParentServerId("id", parentId));
		filters.add(new FilterByName(isSuggest ? "w" : "s", "t"));
		dataSource.setPermanentFilters(filters);
		return dataSource;
	}

	public static DelegatedUIAction<BaseActivity> showServiceCategoryList(DataSourceLoadingContext context,
			CreateWOData wo) throws Exception {
		DelegatedUIAction result;
		SimpleOnlineListDataSource<ServiceCategory, ServiceCategoryListMessage> dataSource = createStandAloneDataSource(
				wo.getLocationContextId(context), wo.isWoContext());
		dataSource.loadData(false, context);
		// With a single category, this screen is skipped and the handler runs at once with
		// isExactLocation true. In the list path, taps pass false instead (see onClick).
		if (dataSource.getRecords().size() == 1) {
			result = new WizardHandler(wo).handle(context, dataSource.getRecords().get(0), true);
		} else {
			Intent intent = new Intent(context.getAndroidContext(), ServiceCategoryListActivity.class);
			IntentHelper.putDataSource(intent, dataSource);
			IntentHelper.putExtra(intent, "selection_handler", new WizardHandler(wo));
			result = new ActivityIntentWrapper(intent, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
		}
		return result;
	}

	@Override
	public SimpleOnlineListDataSource<ServiceCategory, ServiceCategoryListMessage> createDataSource(Intent intent) {
		// Taken from the launching intent. On recreation, restoreDataState overwrites it from
		// saved state.
		_handler = (Handler) IntentHelper.getParcelableExtra(intent, "selection_handler");
		// Used only when the intent has no "data_source" extra: parent id 0 and the non-suggest
		// name filter.
		SimpleOnlineListDataSource defaultDataSource = createStandAloneDataSource(0, false);
		return intent.hasExtra("data_source") ? (SimpleOnlineListDataSource) IntentHelper.getDataSource(intent)
				: defaultDataSource;
	}

	@Override
	public void fillItemView(View view, ServiceCategory item) {
		super.fillItemView(view, item);
		DefaultFieldLayout adapter = (DefaultFieldLayout) view;
		adapter.setLabelOnlyWeights();
		adapter.setArrow(true);
		// Example: a service item named Pumps shows "Pumps [Category]"; a non-service item with
		// that name shows "Pumps [Equipment]".
		adapter.setLabel((item.getDisplayableName() + " [" + (item.isService() ? "Category" : "Equipment") + "]"));
	}

	@Override
	public void onFillUI() {
		super.onFillUI();
		TerminologyString title = new TerminologyString(getString(R.string.wo_create_categories_list),
				TerminologyValues.CATEGORIES);
		setTitle(title.toString());
	}

	@Override
	public void onOkResult(int requestCode, Intent data) {
		super.onOkResult(requestCode, data);
		// An OK result from a later wizard step closes this list too, so the result data passes
		// back to whatever launched it.
		finishWithOK(data);
	}

	@Override
	public void onClick(ServiceCategory listItem) {
		// handle may load data, so it runs as a background job and returns the action to show
		// next.
		executeTask(new DelegatedUIActionAsyncTask() {
			public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
				// A tapped item is never treated as an exact location, unlike the single-result
				// shortcut.
				return _handler.handle(context, listItem, false);
			}
		});
	}

	@Override
	public void restoreDataState(BundleReader bundle) {
		super.restoreDataState(bundle);
		_handler = (Handler) bundle.getMibetroParcelable("selection_handler");
	}

	@Override
	public void saveDataState(BundleWriter bundle) {
		super.saveDataState(bundle);
		bundle.putMibetroParcelable("selection_handler", _handler);
	}
}
