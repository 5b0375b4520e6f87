/*
 * Lists the contacts of one customer contact person passed in the intent. A tapped contact, or
 * null from the Add footer button, goes to a parcelable Handler on a background task. The handler
 * comes from the "selection_handler" extra and is saved and restored under the same key. The
 * wizard handler writes the chosen contact's name into the shared CreateWOData, then either
 * finishes with that data or moves on to the service category list; with no contact it opens a
 * form for a new one. Any OK result from a screen started here is passed straight back to this
 * screen's caller.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.BaseListActivity;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.NonParcelableListDataSource;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.delegatedactions.FinishDelegatedUIAction;
import com.mibetro.wo.WOCustomerContact;
import com.mibetro.wo.WOCustomerContactPerson;
import com.mibetro.wo.create.CreateWOData;

import java.util.List;

public class ContactAtListActivity extends BaseListActivity<WOCustomerContact, ContactAtListActivity.DataSource> {
    private Handler _handler;

    @Override
    public void createUI() {
        super.createUI();
        // Footer button that passes a null contact to the handler; the wizard handler treats null
        // as a request to add a new contact.
        final Button addButton = new Button(this);
        addButton.setText("Add");
        addButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
                        return _handler.handle(context, null);
                    }
                });
            }
        });
        addListFooterView(addButton);
    }

    @Override
    public void init(Intent data) {
        super.init(data);
        _handler = (Handler) IntentHelper.getParcelableExtra(data, "selection_handler");
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        // Forwarding the data and finishing lets a result from a later wizard screen travel back
        // through this list to whoever started it.
        super.onOkResult(requestCode, data);
        finishWithOK(data);
    }

    @Override
    public void restoreDataState(BundleReader bundleReader) {
        super.restoreDataState(bundleReader);
        _handler = (Handler) bundleReader.getMibetroParcelable("selection_handler");
    }

    @Override
    public void saveDataState(BundleWriter bundleWriter) {
        super.saveDataState(bundleWriter);
        bundleWriter.putMibetroParcelable("selection_handler", _handler);
    }

    @Override
    public DataSource createDataSource(Intent data) {
        // The contact person arrives as the "person" extra and supplies the list contents.
        final WOCustomerContactPerson person = (WOCustomerContactPerson) IntentHelper.getParcelableExtra(data, "person");
        return new DataSource(person);
    }

    @Override
    public void onClick(final WOCustomerContact listItem) {
        executeTask(new DelegatedUIActionAsyncTask() {
            @Override
            public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context) throws Exception {
                return _handler.handle(context, listItem);
            }
        });
    }

    public interface Handler extends MibetroParcelable {
        DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, WOCustomerContact listItem) throws Exception;
    }

    /**
     * List source backed by the person's contacts; loadDataList ignores refresh and sends no
     * request.
     */
    public static class DataSource extends NonParcelableListDataSource<WOCustomerContact> {
        final WOCustomerContactPerson person;

        public DataSource(WOCustomerContactPerson person) {
            this.person = person;
        }

        /**
         * Reads parent state first, then the person, the order writeToParcel writes them.
         */
        private DataSource(ParcelReader parcelReader) {
            super(parcelReader);
            person = (WOCustomerContactPerson) parcelReader.readMibetroParcelable();
        }

        @Override
        public List<WOCustomerContact> loadDataList(boolean refresh, DataSourceLoadingContext context) throws Exception {
            return person.getContacts();
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            super.writeToParcel(parcelWriter);
            parcelWriter.writeMibetroParcelable(person);
        }
    }

    public static class WizardHandler implements Handler {
        private final CreateWOData _data;

        private WizardHandler(ParcelReader parcelReader) {
            _data = (CreateWOData) parcelReader.readMibetroParcelable();
        }

        @Override
        public DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext context, WOCustomerContact listItem) throws Exception {
            if (listItem != null) {
                // Only the chosen contact's display name is stored.
                _data.setContact(listItem.getDisplayableName());
                // When the wizard is set to stop after the contact step, finish with the updated
                // data under the "data" extra instead of going on to service categories.
                if (_data.isTerminateWizardAfterContacts()) {
                    Intent data = new Intent();
                    IntentHelper.putExtra(data, "data", _data);
                    return new FinishDelegatedUIAction(data);
                } else {
                    return ServiceCategoryListActivity.showServiceCategoryList(context, _data);
                }

            } else {
                // no contact chosen: open the form for entering a new one
                return CustomerContactHelper.prepareContactInfoActivity(context.getAndroidContext(),
                        _data, ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
            }
        }

        @Override
        public void writeToParcel(ParcelWriter parcelWriter) {
            parcelWriter.writeMibetroParcelable(_data);
        }

        public WizardHandler(CreateWOData data) {
            _data = data;
        }
    }
}
