/*
 * Drives the customer search step of work order creation. The user filters an online customer list
 * by pattern, scope and search type. A tapped customer, or one just created from the options menu,
 * is passed to a parcelable Handler on a background task. The wizard handler stores the customer
 * on the shared CreateWOData and prunes preselected assignees through an online check. It then
 * loads that customer's locations and either continues with the only location or opens the
 * location list. The model and its handler are written to and read from parcels.
 */
package com.mibetro.ui.wocreate;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mibetro.MibetroContext;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.messages.AssignmentValidationMessage;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.activities.lists.SimpleOnlineSelectionListModel;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SearchOnlineListDataSource;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.filters.CommonKnownUIFiltersFactory;
import com.mibetro.common.ui.filters.UIFilter;
import com.mibetro.common.ui.filters.UIFilterByPattern;
import com.mibetro.common.ui.filters.UIFilterWithPredefinedValuesExpanded;
import com.mibetro.common.utils.NameValue;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.devbrand.R;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.KnownUIFiltersFactory;
import com.mibetro.ui.RequestCodes;
import com.mibetro.wo.WOCustomer;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.CustomerLocation;
import com.mibetro.wo.create.EmployeeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientSearchActivityModel extends SimpleOnlineSelectionListModel<WOCustomer> {
    /**
     * Request code used by the create-customer menu action and checked by both result callbacks to
     * recognise that screen's result.
     */
    private static final int ACTION_CREATE_CUSTOMER = RequestCodes.CLIENT_SEARCH_CREATE_CUSTOMER;
    /**
     * Decides what follows a customer selection; restored from the parcel in readFromParcelImpl.
     */
    private Handler _handler;
    /**
     * Search-type filter kept so a click can pass its current selection to the handler; assigned
     * in createFilters.
     */
    private UIFilterWithPredefinedValuesExpanded<NameValue> _filter;

    public static class WOCustomerListMessage extends SimpleOnlineListMessage<WOCustomer> {
        public WOCustomerListMessage() {
            super("cl", WOCustomer.class, "c");
        }
    }

    /**
     * Strategy run off the UI thread after a customer is chosen; it returns the UI action to
     * perform next and is parcelable because it is written with the model.
     */
    public interface Handler extends MibetroParcelable {
        DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, WOCustomer customer, NameValue filter) throws Exception;
    }

    public static class WizardHandler implements Handler {
        private CreateWOData _data;

        /**
         * Rebuilds the handler by reading the single wizard-data object that writeToParcel writes.
         */
        public WizardHandler(ParcelReader parcelReader) {
            _data = (CreateWOData) parcelReader.readMibetroParcelable();
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            parcelWriter.writeMibetroParcelable(_data);
        }

        public WizardHandler(CreateWOData data) {
            _data = data;
        }

        /**
         * Verifies the preselected assignees list,
         * selecting only that part of it that are available for a work order created for the chosen customer
         */
        private static void verifyAssigneesList(DataSourceLoadingContext context, CreateWOData data) throws LoginFailureException, OfflineException, ServerFailureException {
            if (data.getAssignees().isEmpty()) {
                return; // not selected at this moment
            }

            // Sends the customer's community id with the joined assignee ids; the verified id list
            // is then read from the same message object after sending.
            final AssignmentValidationMessage m = new AssignmentValidationMessage(data.getCustomer().getCommunityId(),
                    StringTools.joinIdsList(data.getAssignees()));

            context.sendMessageOnline(m);

            // Assignees keep their original order. Example: A verified, B non-primary unverified,
            // C primary verified gives [A, C]. If C were unverified, the list would be cleared and
            // the loop would stop, so the result is empty and any assignee after C is dropped too.
            ArrayList<EmployeeInfo> newAssignees = new ArrayList<>();
            for (EmployeeInfo info : data.getAssignees()) {
                if (m.getVerifiedIdsList().contains(info.getServerId())) {
                    newAssignees.add(info);
                } else if (info.isPrimary()) {
                    newAssignees.clear(); // primary assignee is not available, so none are kept
                    break;
                }
            }
            // The pruned list replaces the old one even when it ends up empty.
            data.setAssignees(newAssignees);
        }

        /**
         * Records the customer and whether the search was by contact (search-type value "n"),
         * prunes assignees, then loads the customer's locations within this background job to
         * choose the next screen.
         */
        @Override
        public DelegatedUIAction<BaseActivity> handle(final DataSourceLoadingContext context, final WOCustomer customer, NameValue filter) throws Exception {
                _data.setCustomer(customer);
                _data.setSearchedByContact("n".equals(filter.getValue()));
                verifyAssigneesList(context, _data);
            final SimpleOnlineListDataSource<CustomerLocation, ?> locationsByCustomer = CustomerLocationsListActivity.createStandAloneDataSource(customer.getServerId());
            locationsByCustomer.loadData(false, context);
                final List<CustomerLocation> allLocations = locationsByCustomer.getRecords();

                // With exactly one location the list screen is skipped and the location handler is
                // called directly. Zero or several locations open CustomerLocationsListActivity
                // with the loaded data source and a handler sharing the same CreateWOData.
                if (allLocations.size() == 1) {
                    return new CustomerLocationsListActivity.WizardHandler(_data).handle(context, allLocations.get(0), true);
                } else {
                    Intent data = new Intent(context.getAndroidContext(), CustomerLocationsListActivity.class);
                    IntentHelper.putDataSource(data, locationsByCustomer);
                    IntentHelper.putExtra(data, "selection_handler", new CustomerLocationsListActivity.WizardHandler(_data));
                    return new ActivityIntentWrapper(data, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
                }
            }
    }

    public ClientSearchActivityModel(Handler handler) {
        // Filters are placed before the list; the title and search caption are built from customer
        // terminology strings.
        super(OnlineSelectionListModel.UIFiltersPosition.BEFORE_LIST, new TerminologyString(TerminologyValues.CUSTOMERS).toString() + " list",
                new TerminologyString(TerminologyValues.CUSTOMER).toString() + " Search");
        _handler = handler;
    }

    /**
     * Only passes the reader on; _handler is assigned in readFromParcelImpl.
     */
    public ClientSearchActivityModel(ParcelReader parcelReader) {
        super(parcelReader);
    }

    @Override
    public boolean isAutoSelectSingleItem() {
        return false;
    }

    @Override
    public DelegatedUIAction<BaseActivity> handleClickInTask(WOCustomer item, DataSourceLoadingContext context) throws Exception {
        return _handler.handle(context, item, _filter.getSelectedItem());
    }

    @Override
    public SearchOnlineListDataSource<WOCustomer> createDataSource() {
        return new SimpleOnlineListDataSource<>(WOCustomerListMessage.class);
    }

    @Override
    public List<UIFilter> createFilters() {
        // Stored in _filter before being returned so later clicks can read its selection.
        _filter = KnownUIFiltersFactory.createFilterBySearchType();
        return Arrays.asList(new UIFilter[] {
                new UIFilterByPattern(
                        "Pattern", CommonKnownUIFiltersFactory.DEFAULT_SEARCH_PATTERN_XML_ATTRIBUTE, true),
                KnownUIFiltersFactory.getFilterByScope(),
                _filter
        });
    }

    @Override
    public void fillItemView(View view, WOCustomer item, MibetroActivity activity) {
        TextView textView = (TextView) view.findViewById(R.id.main_text);
        TextView secondary = (TextView) view.findViewById(R.id.secondary_text);
        textView.setText(item.getDisplayableName());
        // The secondary line shows the matched field and is hidden when there is none; setting
        // VISIBLE in the other branch lets a view hidden for an earlier item show again.
        if (Tools.isEmpty(item.getMatchedField())) {
            secondary.setVisibility(View.GONE);
        } else {
            secondary.setText(item.getMatchedField());
            secondary.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View createItemView(Context context, LayoutInflater inflater) {
        // Inflated without a parent; fillItemView expects main_text and secondary_text in this
        // layout.
        return inflater.inflate(R.layout.client_list_item, null);
    }

    @Override
    public boolean handleFiltersOkResult(BaseActivity activity, int requestCode, Intent data) {
        if (requestCode == ACTION_CREATE_CUSTOMER) {
            handleCreateClientResult(activity, data);
            return true;
        } else {
            return super.handleFiltersOkResult(activity, requestCode, data);
        }
    }

    @Override
    public boolean handleListOkResult(BaseActivity activity, int requestCode, Intent data) {
        if (requestCode == ACTION_CREATE_CUSTOMER) {
            handleCreateClientResult(activity, data);
            return true;
        } else {
            return super.handleListOkResult(activity, requestCode, data);
        }
    }

    private void handleCreateClientResult(BaseActivity activity, Intent data) {
        // The new customer is read on the UI thread, then handed to the handler on a background
        // task with search-type value "c", so the wizard records it as not searched by contact.
        final WOCustomer customer = (WOCustomer) IntentHelper.getParcelableExtra(data, "customer");
        activity.executeTask(new DelegatedUIActionAsyncTask() {
            @Override
            public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
                return _handler.handle(context, customer, new NameValue(TerminologyString.format(TerminologyValues.CUSTOMER), "c"));
            }
        });
    }

    @Override
    public void onCreateFiltersOptionsMenu(MibetroContext context, MenuBuilder menu) {
        super.onCreateFiltersOptionsMenu(context, menu);
        addCreateCustomerMenuItem(menu, false);
    }

    @Override
    public void onCreateListOptionsMenu(MibetroContext context, MenuBuilder menu) {
        super.onCreateListOptionsMenu(context, menu);
        addCreateCustomerMenuItem(menu, true);
    }

    /**
     * addToList is false for the filters menu and true for the list menu; the started screen's
     * result returns with ACTION_CREATE_CUSTOMER.
     */
    private void addCreateCustomerMenuItem(MenuBuilder menu, boolean addToList) {
        menu.add(TerminologyString.format("Create %s", TerminologyValues.CUSTOMER), R.drawable.ic_menu_add, addToList,
                new ActivityAction<MibetroActivity>() {
                    @Override
                    public void onAction(MibetroActivity activity) {
                        activity.startActivityForResult(
                                new Intent(activity.getBaseContext(), CreateCustomerActivity.class), ACTION_CREATE_CUSTOMER);
                    }
                });
    }

    @Override
    public void readFromParcelImpl(ParcelReader parcelReader) {
        super.readFromParcelImpl(parcelReader);
        _handler = (Handler) parcelReader.readMibetroParcelable();
    }

    @Override
    public void writeToParcelImpl(ParcelWriter parcelWriter) {
        super.writeToParcelImpl(parcelWriter);
        parcelWriter.writeMibetroParcelable(_handler);
    }
}
