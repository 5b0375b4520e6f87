/*
 * Lists the contact persons of one customer from an online list source and hands the user's
 * choice, or a request to add a new person, to a parcelable Handler. The customer id comes from
 * the CUSTOMER_ID_KEY extra and becomes a permanent parent-id filter, unless the intent carries a
 * ready data source under "data_source". The Handler is read in createDataSource and kept across
 * recreation through saved state. WizardHandler picks the next step: go straight to a contact,
 * open ContactAtListActivity to choose one, or open the ContactInfoActivity form.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.messages.SimpleOnlineListMessage;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.wo.WOCustomerContact;
import com.mibetro.wo.WOCustomerContactPerson;
import com.mibetro.wo.create.CreateWOData;

import java.util.ArrayList;
import java.util.List;

public class CustomerContactListActivity extends BaseOnlineListSearchActivity<WOCustomerContactPerson,
        SimpleOnlineListDataSource<WOCustomerContactPerson, CustomerContactListActivity.CustomerContactListMessage>> {

    public static final String CUSTOMER_ID_KEY = "customer";

    /**
     * Builds the list source without needing the activity. Its filter keeps only rows whose parent
     * server id under "xc" equals customerId.
     */
    public static  SimpleOnlineListDataSource<WOCustomerContactPerson, CustomerContactListMessage> createStandAloneDataSource(int customerId){
        final SimpleOnlineListDataSource<WOCustomerContactPerson, CustomerContactListMessage> ds = new SimpleOnlineListDataSource<WOCustomerContactPerson, CustomerContactListMessage>(CustomerContactListMessage.class);
        List<MessageFilter> filters = new ArrayList<MessageFilter>();
        filters.add(new FilterByParentServerId("xc", customerId));
        ds.setPermanentFilters(filters);
        return ds;
    }

    private Handler _handler;

    @Override
    public void createUI() {
        super.createUI();
        // The Add button sends a null person to the Handler, which WizardHandler treats as
        // entering a new contact.
        Button button = new Button(this);
        button.setText("Add");
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception {
                        return _handler.handle(loadingContext, null);
                    }
                });
            }
        });
        addListFooterView(button);
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Closes with any later step's OK result, passing its data back to whatever launched this
        // list.
        finishWithOK(data);
    }

    @Override
    public void restoreDataState(BundleReader bundleReader) {
        super.restoreDataState(bundleReader);
        _handler = (Handler) bundleReader.getMibetroParcelable("selection_handler");
    }

    @Override
    public void saveDataState(BundleWriter dataState) {
        super.saveDataState(dataState);
        dataState.putMibetroParcelable("selection_handler", _handler);
    }

    public SimpleOnlineListDataSource<WOCustomerContactPerson,CustomerContactListMessage> createDataSource(Intent intent) {
        // The handler is taken from the intent here, when the list source is created.
        _handler = (Handler) IntentHelper.getParcelableExtra(intent, "selection_handler");
        SimpleOnlineListDataSource<WOCustomerContactPerson, CustomerContactListMessage> ds =
                createStandAloneDataSource(intent.getIntExtra(CUSTOMER_ID_KEY, 0));
        if(intent.hasExtra("data_source")){
            ds = (SimpleOnlineListDataSource<WOCustomerContactPerson, CustomerContactListMessage>) IntentHelper.getDataSource(intent);
        }
        return ds;
    }

    public static class CustomerContactListMessage extends SimpleOnlineListMessage<WOCustomerContactPerson> {
        public CustomerContactListMessage() {
            super("ccl",WOCustomerContactPerson.class,"c");
        }
    }


    @Override
    public void onClick(final WOCustomerContactPerson listItem) {
        executeTask(new DelegatedUIActionAsyncTask() {
            @Override
            public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception {
                return _handler.handle(loadingContext, listItem);
            }
        });
    }



    public static interface Handler extends MibetroParcelable {
        DelegatedUIAction<BaseActivity>  handle(DataSourceLoadingContext loadingContext, WOCustomerContactPerson listItem) throws Exception;
    }


    /**
     * Stores the chosen person in CreateWOData and returns the next wizard screen.
     */
    public static class WizardHandler implements Handler{
        private CreateWOData _data;

        public WizardHandler(CreateWOData data) {
            _data = data;
        }

        public DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext loadingContext, WOCustomerContactPerson listItem) throws Exception {
            // Stored even when null, which clears any earlier pick on the Add path.
            _data.setPerson(listItem);
            if (listItem != null) {
                WOCustomerContact bestContact = CustomerContactHelper.getBestContact(listItem);
                // When there is a best contact and the wizard continues, the contact pick screen
                // is skipped and ContactAtListActivity's handler runs directly.
                if (bestContact != null && !_data.isTerminateWizardAfterContacts()) {
                    return new ContactAtListActivity.WizardHandler(_data).handle(loadingContext, bestContact);
                } else {
                    // Reached when there is no best contact or the wizard ends after contacts. The
                    // pick list opens only if the person has any contacts. Example: a wizard that
                    // ends after contacts and a person with two contacts opens the list.
                    if (!listItem.getContacts().isEmpty()) {
                        Intent intent = new Intent(loadingContext.getAndroidContext(), ContactAtListActivity.class);
                        IntentHelper.putExtra(intent, "person", listItem);
                        IntentHelper.putExtra(intent, "selection_handler", new ContactAtListActivity.WizardHandler(
                                _data));
                        return new ActivityIntentWrapper(intent,
                                ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
                    }
                }
            } else{
                // On the Add path the person name is cleared as well. For a chosen person who
                // falls through, the name is left as it was.
                _data.setPersonName(null);
            }
            // Both remaining paths clear the contact text and open the form. Because a chosen
            // person makes getPerson non-null, the form locks the name field in that case and
            // leaves it editable on the Add path.
            _data.setContact(null);
            return CustomerContactHelper.prepareContactInfoActivity(loadingContext.getAndroidContext(), _data, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
        }

        public void writeToParcel(ParcelWriter writer) {
            // Only the CreateWOData is parceled, and the private ParcelReader constructor reads it
            // back.
            writer.writeMibetroParcelable(_data);
        }

        private WizardHandler(ParcelReader reader) {
            _data = (CreateWOData)reader.readMibetroParcelable();
        }
    }
}
