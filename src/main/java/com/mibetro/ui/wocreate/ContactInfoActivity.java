/*
 * Shows a two-field form for a contact person's name and how to reach them. It checks that both
 * fields are non-empty and hands the trimmed values to a parcelable Handler, which decides the
 * next wizard step. The Handler arrives in the launch intent under "selection_handler" and is
 * saved and restored with the form values in DataHolder, so the screen survives recreation. A
 * second button leaves the form and opens CustomerContactListActivity for the same customer,
 * passing a WizardHandler over the same CreateWOData. Any OK result from a later screen is passed
 * back by finishing this one with it.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.widget.Button;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithEmptyDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.delegatedactions.FinishDelegatedUIAction;
import com.mibetro.devbrand.R;
import com.mibetro.wo.create.CreateWOData;

public class ContactInfoActivity extends ActivityWithEmptyDataSource {

    private DefaultEditFieldLayout _contact;
    private DefaultEditFieldLayout _contactAt;

    /**
     * Set from the intent in init or from saved state. The buttons, the menu item and onSave all
     * call it, so it must be set before they run.
     */
    private Handler _handler;

    /**
     * Null until onFillUI first runs or saved state is restored. While it is null, fillDataHolder
     * does nothing.
     */
    private DataHolder _dataHolder;

    /**
     * The save button and the save menu item both go through onSave, so either one gets the same
     * validation.
     */
    public void createUI() {
        setContentView(R.layout.contact_info);
        _contact = (DefaultEditFieldLayout) findViewById(R.id.contact);
        _contactAt = (DefaultEditFieldLayout) findViewById(R.id.contact_at);
        ((Button) findViewById(R.id.save_btn)).setOnClickListener(new SafeClickListener() {
            public void handle() {
                onSave();
            }
        });
        ((Button) findViewById(R.id.use_existing_btn)).setOnClickListener(new SafeClickListener() {
            public void handle() {
                // Copies the typed text into DataHolder first, so it is kept in saved state if the
                // user comes back to this screen.
                fillDataHolder();
                // Clears the flag that CustomerContactHelper.prepareContactInfoActivity sets to
                // true, since the contact will now come from the existing list instead of this
                // form.
                _handler.getData().setHasAddedContact(false);
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception {
                        Intent intent = new Intent(loadingContext.getAndroidContext(), CustomerContactListActivity.class);
                        // Limits the list to contacts of the wizard's chosen customer, so
                        // getCustomer() must be non-null here.
                        intent.putExtra(CustomerContactListActivity.CUSTOMER_ID_KEY, _handler.getData().getCustomer().getServerId());
                        IntentHelper.putExtra(intent, "selection_handler", new CustomerContactListActivity.WizardHandler(_handler.getData()));
                        // Uses the same request code as the other wizard steps, so the eventual OK
                        // result comes back through onOkResult.
                        return new ActivityIntentWrapper(intent,
                                ReviewAndConfirmActivity.NEXT_REQUEST_CODE);
                    }
                });
            }
        });
    }

    public void init(Intent intent) {
        super.init(intent);
        // restoreDataState replaces this with the saved copy after recreation.
        _handler = (Handler) IntentHelper.getParcelableExtra(intent, "selection_handler");
    }

    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addSaveMenuItem(new ActivityAction<ContactInfoActivity>() {
            @Override
            public void onAction(ContactInfoActivity contactInfoActivity) {
                contactInfoActivity.onSave();
            }
        });
    }

    public void onFillUI() {
        super.onFillUI();
        // Intent extras are read only on first display. After restoreDataState the saved
        // DataHolder is kept, so typed text survives recreation. The "person" extra fills contact
        // and the "contact" extra fills contactAt.
        if (_dataHolder == null) {
            _dataHolder = new DataHolder();
            _dataHolder.contact = getIntent().getStringExtra("person");
            _dataHolder.contactAt = getIntent().getStringExtra("contact");
            _dataHolder.editablePerson = getIntent().getBooleanExtra("editablePerson", false);
        }
        _contact.setValue(_dataHolder.contact);
        // The name field is locked when the launcher marks the person as not editable. For
        // example, prepareContactInfoActivity passes false once a contact person has been picked.
        _contact.setEnabled(_dataHolder.editablePerson);
        _contactAt.setValue(_dataHolder.contactAt);
    }

    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // Passes the later step's result data up unchanged, so this screen closes with the same OK
        // result.
        finishWithOK(data);
    }

    public void restoreDataState(BundleReader bundleReader) {
        super.restoreDataState(bundleReader);
        _dataHolder = (DataHolder) bundleReader.getMibetroParcelable("dataHolder");
        _handler = (Handler) bundleReader.getMibetroParcelable("selection_handler");
    }

    public void saveDataState(BundleWriter dataState) {
        super.saveDataState(dataState);
        // Pulls the current field text into DataHolder before writing, so unsaved edits are kept.
        fillDataHolder();
        dataState.putMibetroParcelable("dataHolder", _dataHolder);
        dataState.putMibetroParcelable("selection_handler", _handler);
    }

    private void fillDataHolder() {
        if (_dataHolder == null) {
            return;
        }
        _dataHolder.contact = _contact.getValue();
        _dataHolder.contactAt = _contactAt.getValue();
    }

    private void onSave() {
        fillDataHolder();
        // Validation checks the trimmed values; the trimmed text is what is handed to the handler.
        String validationError = validateInput();
        if (!Tools.isEmpty(validationError)) {
            showValidationError(validationError);
            return;
        }
        executeTask(new DelegatedUIActionAsyncTask() {
            @Override
            public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext loadingContext) throws Exception {
                // Arguments follow the Handler signature, so the contactAt field's text goes in as
                // contact and the contact field's text as contactAt. In WizardHandler that means
                // the contactAt text reaches setContact and the person text reaches setPersonName.
                // Example: person field "Ann" and contactAt field "desk" give setContact("desk")
                // and setPersonName("Ann").
                return _handler.handle(loadingContext,
                                       _dataHolder.contactAt.trim(),
                                       _dataHolder.contact.trim());
            }
        });

    }

    /**
     * Returns the message for the first field that is null or blank after trimming, checking
     * contact before contactAt, and returns null when both pass. Example: a contact field of "  "
     * gives the Contact message even if contactAt is also empty.
     */
    private String validateInput() {
        if (_dataHolder.contact == null || Tools.isEmpty(_dataHolder.contact.trim())) {
            return "Please enter non-empty Contact";
        }
        if (_dataHolder.contactAt == null || Tools.isEmpty(_dataHolder.contactAt.trim())) {
            return "Please enter non-empty Contact At";
        }
        return null;
    }

    /**
     * Holds the form values across recreation. writeToParcel and the ParcelReader constructor must
     * keep the same field order: contact, contactAt, editablePerson.
     */
    public static class DataHolder implements MibetroParcelable {
        public String contact;
        public String contactAt;
        public boolean editablePerson;

        public DataHolder() {
        }

        private DataHolder(ParcelReader reader) {
            contact = reader.readString();
            contactAt = reader.readString();
            editablePerson = reader.readBool();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeString(contact);
            writer.writeString(contactAt);
            writer.writeBool(editablePerson);
        }

    }

    /**
     * Stores the form values into the shared CreateWOData and chooses the next wizard step.
     */
    public static class WizardHandler implements Handler {
        private final CreateWOData _data;

        public WizardHandler(CreateWOData data) {
            _data = data;
        }

        @Override
        public CreateWOData getData() {
            return _data;
        }

        public DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext loadingContext, String contact, String contactAt) throws Exception {
            _data.setContact(contact);
            _data.setPersonName(contactAt);
            // When the wizard is set to end after contacts, it finishes with the updated data
            // under "data" instead of going on to the service category list.
            if (_data.isTerminateWizardAfterContacts()) {
                Intent intent = new Intent();
                IntentHelper.putExtra(intent, "data", _data);
                return new FinishDelegatedUIAction(intent);
            }
            return ServiceCategoryListActivity.showServiceCategoryList(loadingContext, _data);
        }

        @Override
       public void writeToParcel(ParcelWriter writer) {
            // Only the CreateWOData is written, and the ParcelReader constructor reads it back the
            // same way.
            writer.writeMibetroParcelable(_data);
        }

        private WizardHandler(ParcelReader reader) {
            _data = (CreateWOData) reader.readMibetroParcelable();
        }
    }

    /**
     * Lets the launching screen decide what saving means. It must be parcelable because it travels
     * in intents and saved state, and getData exposes the wizard data to the use-existing button.
     */
    public interface Handler extends MibetroParcelable {
        CreateWOData getData();

        DelegatedUIAction<BaseActivity> handle(DataSourceLoadingContext loadingContext, String contact, String contactAt) throws Exception;
    }
}
