/*
 * Collects the data for a new customer (type, name, primary contact, site address, tax settings,
 * service package and community), checks it, and sends a create message online, returning the
 * created WOCustomer to the caller. The DataHolder is the state shared by every step. onFillUI
 * creates it on the first fill and writes its values into the views. Before any picker opens,
 * before validation and before state is saved, fillDataHolder copies the typed text back into it.
 * Choices come back either through dialog listeners that refill and rebuild the screen, or through
 * onOkResult for list activities. The nested DataSource loads service packages and communities;
 * when exactly one of either exists, it is preselected and its field hidden.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetro.MibetroContext;
import com.mibetro.common.Displayable;
import com.mibetro.common.Tools;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.BundleReader;
import com.mibetro.common.serialization.BundleWriter;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.ui.activities.lists.SelectionListActivity;
import com.mibetro.common.ui.asynctask.MibetroAsyncTask;
import com.mibetro.common.ui.controls.BaseDefaultFieldLayout;
import com.mibetro.common.ui.controls.DefaultEditFieldLayout;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.common.ui.datasources.list.SimpleOnlineListDataSource;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.ui.helpers.address.StreetAddress;
import com.mibetro.common.ui.helpers.address.UIEditAddressHelper;
import com.mibetro.common.ui.validation.ValidationMessageBuilder;
import com.mibetro.common.utils.tools.Validation;
import com.mibetro.data.ModelType;
import com.mibetro.devbrand.R;
import com.mibetro.equipment.Model;
import com.mibetro.filters.KnownMessageFiltersFactory;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.staticdata.TaxCode;
import com.mibetro.staticdata.TaxItem;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.wo.equipment.ModelListDataSource;
import com.mibetro.wo.WOCustomer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binding the generic parameter to the nested DataSource makes getDataSource() return it directly,
 * which the pickers and onFillUI rely on for the two list sources.
 */
public class CreateCustomerActivity extends ActivityWithDataSource<CreateCustomerActivity.DataSource> {

    /**
     * Extra key under which handleResult puts the created WOCustomer into the result Intent.
     */
    public static final String INTENT_CUSTOMER_DATA = "customer";

    /**
     * Applied as input length filters on the edit fields in createUI; the street and city limits
     * are passed to the address helper in init instead.
     */
    private static final int MAX_CUSTOMER_NAME_LENGTH = 256;
    private static final int MAX_CONTACT_FIRST_NAME_LENGTH = 64;
    private static final int MAX_CONTACT_LAST_NAME_LENGTH = 64;
    private static final int MAX_STREET_LENGTH = 128;
    private static final int MAX_CITY_LENGTH = 40;

    /**
     * Request codes that onOkResult uses to tell list results apart, after the address helper has
     * had the first chance to claim the result.
     */
    private final static int ACTION_GET_SERVICE_PACKAGE = RequestCodes.CREATE_CUSTOMER_SELECT_SERVICE_PACKAGE;
    private final static int ACTION_GET_COMMUNITY = RequestCodes.CREATE_CUSTOMER_SELECT_COMMUNITY;

    private DefaultFieldLayout _community;
    private DefaultFieldLayout _servicePackage;

    private DefaultFieldLayout _type;
    private DefaultFieldLayout _taxCode;
    private DefaultFieldLayout _taxItem;

    private DefaultEditFieldLayout _customerName;
    /**
     * Header view shown only for commercial customers, together with the name field.
     */
    private View _customerContactHeader;
    private DefaultEditFieldLayout _customerContactFirstName;
    private DefaultEditFieldLayout _customerContactLastName;
    private DefaultEditFieldLayout _customerContactPhone;
    private DefaultEditFieldLayout _customerContactEmail;

    /**
     * Built in init, so it exists before createUI asks it to add its address views.
     */
    private UIEditAddressHelper _editAddressHelper;

    /**
     * Null until the first onFillUI or a restore; fillDataHolder returns early while it is null.
     */
    private DataHolder _dataHolder;

    /**
     * Mutable record of everything entered on the screen; it is parcelable so it can travel inside
     * DataHolder through saved state.
     */
    public static class CustomerInfo implements MibetroParcelable {
        private CustomerType _type;
        private String _name;
        private String _displayableName;
        private String _contactFirstName;
        private String _contactLastName;
        private String _contactPrimaryPhone;
        private String _contactPrimaryEmail;
        private StreetAddress _siteAddress;
        private TaxCode _customerTaxCode;
        private TaxItem _customerTaxItem;
        private BaseOnlineListDataObject _community;
        private Model _servicePackage;

        public CustomerInfo() {
        }

        public BaseOnlineListDataObject getCommunity() {
            return _community;
        }

        public String getContactFirstName() {
            return _contactFirstName;
        }

        public String getContactLastName() {
            return _contactLastName;
        }

        public String getContactPrimaryEmail() {
            return _contactPrimaryEmail;
        }

        public String getContactPrimaryPhone() {
            return _contactPrimaryPhone;
        }

        public TaxCode getCustomerTaxCode() {
            return _customerTaxCode;
        }

        public TaxItem getCustomerTaxItem() {
            return _customerTaxItem;
        }

        public String getName() {
            return _name;
        }

        public Model getServicePackage() {
            return _servicePackage;
        }

        public StreetAddress getSiteAddress() {
            return _siteAddress;
        }

        /**
         * Commercial customers use their own name as the site name, while residential ones get the
         * literal "Home".
         */
        public String getSiteName() {
            return isCommercial() ? _name : "Home";
        }

        public CustomerType getType() {
            return _type;
        }

        /**
         * A null type counts as not commercial, so the name is then built from the contact names.
         */
        public boolean isCommercial() {
            return _type == CustomerType.COMMERCIAL;
        }

        public void setCommunity(BaseOnlineListDataObject community) {
            this._community = community;
        }

        public void setContactFirstName(String contactFirstName) {
            this._contactFirstName = contactFirstName;
        }

        public void setContactLastName(String contactLastName) {
            this._contactLastName = contactLastName;
        }

        public void setContactPrimaryEmail(String contactPrimaryEmail) {
            this._contactPrimaryEmail = contactPrimaryEmail;
        }

        public void setContactPrimaryPhone(String contactPrimaryPhone) {
            this._contactPrimaryPhone = contactPrimaryPhone;
        }

        public void setCustomerTaxCode(TaxCode customerTaxCode) {
            this._customerTaxCode = customerTaxCode;
        }

        public void setCustomerTaxItem(TaxItem customerTaxItem) {
            this._customerTaxItem = customerTaxItem;
        }

        public void setName(String name) {
            this._name = name;
        }

        public void setServicePackage(Model servicePackage) {
            this._servicePackage = servicePackage;
        }

        public void setSiteAddress(StreetAddress siteAddress) {
            this._siteAddress = siteAddress;
        }

        public void setType(CustomerType type) {
            this._type = type;
        }

        /**
         * The write order here must match the read order in the private constructor field by
         * field; moving one line in only one place would shift every later value into the wrong
         * field.
         */
        @Override
        public void writeToParcel(ParcelWriter out) {
            out.writeSerializable(_type);
            out.writeString(_name);
            out.writeString(_displayableName);
            out.writeString(_contactFirstName);
            out.writeString(_contactLastName);
            out.writeString(_contactPrimaryPhone);
            out.writeString(_contactPrimaryEmail);
            out.writeSerializable(_customerTaxCode);
            out.writeSerializable(_customerTaxItem);
            out.writeMibetroParcelable(_siteAddress);
            out.writeMibetroParcelable(_community);
            out.writeMibetroParcelable(_servicePackage);
        }

        /**
         * Rebuilds the record from a parcel, reading fields in exactly the order writeToParcel
         * wrote them.
         */
        private CustomerInfo(ParcelReader in) {
            _type = (CustomerType) in.readSerializable();
            _name = in.readString();
            _displayableName = in.readString();
            _contactFirstName = in.readString();
            _contactLastName = in.readString();
            _contactPrimaryPhone = in.readString();
            _contactPrimaryEmail = in.readString();
            _customerTaxCode = (TaxCode) in.readSerializable();
            _customerTaxItem = (TaxItem) in.readSerializable();
            _siteAddress = (StreetAddress) in.readMibetroParcelable();
            _community = (BaseOnlineListDataObject) in.readMibetroParcelable();
            _servicePackage = (Model) in.readMibetroParcelable();
        }
    }

    /**
     * Parcelable wrapper around the CustomerInfo being edited; it is what saveDataState stores
     * under "dataHolder".
     */
    public static class DataHolder implements MibetroParcelable {
        private CustomerInfo _customerInfo;

        /**
         * A new holder starts as a residential customer with an empty street address and no tax,
         * package or community chosen.
         */
        public DataHolder() {
            _customerInfo = new CustomerInfo();
            _customerInfo.setType(CustomerType.RESIDENTIAL);

            // Start with an empty site address
            _customerInfo.setSiteAddress(new StreetAddress());
        }

        public CustomerInfo getCustomerInfo() {
            return _customerInfo;
        }

        @Override
        public void writeToParcel(ParcelWriter out) {
            out.writeMibetroParcelable(_customerInfo);
        }

        private DataHolder(ParcelReader in) {
            _customerInfo = (CustomerInfo) in.readMibetroParcelable();
        }
    }

    /**
     * Copies the current field values into the holder; it must run before anything that rebuilds
     * the screen, validates or saves, or typed text would be replaced by the older holder values.
     * Residential names are joined from the contact fields, so "Ann" and "Lee" give "Ann Lee", and
     * two empty strings give a single space.
     */
    private void fillDataHolder() {
        if (_dataHolder == null)
            return;

        if (_dataHolder.getCustomerInfo().isCommercial()) {
            _dataHolder.getCustomerInfo().setName(_customerName.getValue());
        } else {
            _dataHolder.getCustomerInfo().setName(_customerContactFirstName.getValue() + " " + _customerContactLastName.getValue());
        }
        _dataHolder.getCustomerInfo().setContactFirstName(_customerContactFirstName.getValue());
        _dataHolder.getCustomerInfo().setContactLastName(_customerContactLastName.getValue());
        _dataHolder.getCustomerInfo().setContactPrimaryPhone(_customerContactPhone.getValue());
        _dataHolder.getCustomerInfo().setContactPrimaryEmail(_customerContactEmail.getValue());
        // The helper must read its views before getStreetAddress is called, so the address taken
        // reflects what is currently typed.
        _editAddressHelper.readValuesFromUI();
        _dataHolder.getCustomerInfo().setSiteAddress(_editAddressHelper.getStreetAddress());
    }

    /**
     * Opens a selection list over the shared service-package source; the chosen Model comes back
     * in onOkResult under ACTION_GET_SERVICE_PACKAGE.
     */
    private void handleServicePackageClick() {
        SelectionListActivity.Configuration<Model> conf = new SelectionListActivity.Configuration<>();
        conf
                .setListDataSource(getDataSource().getServicePackageDataSource())
                .setTitleObjectName(getString(R.string.service_package))
                .startActivityForResult(this, ACTION_GET_SERVICE_PACKAGE);
    }

    /**
     * Shows the visible tax codes from static data; OnChooseTaxCodeListener stores the pick and
     * rebuilds the screen.
     */
    private void handleTaxCodeClick() {
        showDialog(PersistentPickListDialog.createDialog("Choose tax code", getContext().getStaticData().getVisibleTaxCodes(), new OnChooseTaxCodeListener()));
    }

    private void handleTaxItemClick() {
        showDialog(PersistentPickListDialog.createDialog("Choose tax item", getContext().getStaticData().getVisibleTaxItems(), new OnChooseTaxItemListener()));
    }

    /**
     * Lists both CustomerType values; the choice is handled by OnChooseCustomerTypeListener.
     */
    private void handleTypeClick() {
        showDialog(PersistentPickListDialog.createEnumDialog(TerminologyString.format("Choose %s type", TerminologyValues.CUSTOMER), Arrays.asList(CustomerType.values()),
                new OnChooseCustomerTypeListener()));
    }

    /**
     * Assumes fillDataHolder has already run, as onSave does. Problems are collected in one
     * builder so all of them are reported together, and the result of checkAndShowError decides
     * whether onSave continues.
     */
    private boolean isValid() {
        CustomerInfo customerData = _dataHolder.getCustomerInfo();

        ValidationMessageBuilder vmb = new ValidationMessageBuilder(this);

        // Customer info
        if (customerData.isCommercial()) {
            // Only commercial customers need a typed name, because a residential name is derived
            // from the contact names.
            vmb.checkEmptyWarning(customerData.getName(), R.string.generic_name);
        }

        // We use contact data as Primary contact
        vmb.checkEmptyWarning(customerData.getContactFirstName(), R.string.first_name);
        vmb.checkEmptyWarning(customerData.getContactLastName(), R.string.last_name);
        String phoneStr = customerData.getContactPrimaryPhone(), emailStr = customerData.getContactPrimaryEmail();
        vmb.checkEmptyWarning(phoneStr, R.string.phone);
        // The format check runs only on a non-empty phone, so a blank phone yields the empty
        // warning alone and not a second invalid warning.
        if (!Tools.isEmpty(phoneStr)) {
            if (!Validation.isValidPhone(phoneStr)) {
                vmb.addGenericInvalidWarning(R.string.phone);
            }
        }

        // Email is optional; when present it is checked as a list, so more than one address may be
        // entered.
        if (!Tools.isEmpty(emailStr)) {
            if (!Validation.isValidEmailsList(emailStr)) {
                vmb.addGenericInvalidWarning(R.string.email);
            }
        }

        // Service package and community are required; both are null unless picked or preselected
        // in onFillUI when only one record exists.
        if (customerData.getServicePackage() == null) {
            vmb.addEmptyWarning(getString(R.string.service_package));
        }

        if (customerData.getCommunity() == null) {
            vmb.addEmptyWarning(TerminologyString.format(TerminologyValues.WORK_ZONE));
        }

        // Address
        _editAddressHelper.validate(vmb);

        // onSave stops on false, so false here means at least one problem was found.
        return vmb.checkAndShowError();
    }

    /**
     * Customer kind, with a short code from getValue and a label used in the type picker and the
     * type field. It is written to the parcel as a Serializable.
     */
    public enum CustomerType implements Displayable {
        COMMERCIAL("C", "Commercial"), RESIDENTIAL("R", "Residential");
        private String _value;
        private String _displayableName;

        CustomerType(String value, String displayableName) {
            _value = value;
            _displayableName = displayableName;
        }

        @Override
        public String getDisplayableName() {
            return _displayableName;
        }

        public String getValue() {
            return _value;
        }
    }

    /**
     * Shared dialog callback that receives the activity as an argument instead of holding it. The
     * order matters: fillDataHolder keeps typed text, handleValue stores the choice, and rebuildUI
     * then redraws the screen from the updated holder.
     */
    public abstract static class UpdateUIClickListener<T> implements PersistentPickListDialog.OnItemClickListener<CreateCustomerActivity, T> {
        @Override
        public void onClick(CreateCustomerActivity activity, T item) {
            activity.fillDataHolder();
            handleValue(activity, item);
            activity.rebuildUI();
        }

        public abstract void handleValue(CreateCustomerActivity activity, T item);
    }

    public static class OnChooseTaxItemListener extends UpdateUIClickListener<TaxItem> {
        @Override
        public void handleValue(CreateCustomerActivity activity, TaxItem item) {
            // Stores the chosen tax item; onFillUI shows its display name or an empty string when
            // none is set.
            activity._dataHolder.getCustomerInfo().setCustomerTaxItem(item);
        }
    }

    public static class OnChooseTaxCodeListener extends UpdateUIClickListener<TaxCode> {
        @Override
        public void handleValue(CreateCustomerActivity activity, TaxCode item) {
            activity._dataHolder.getCustomerInfo().setCustomerTaxCode(item);
        }
    }

    public static class OnChooseCustomerTypeListener extends UpdateUIClickListener<CustomerType> {
        @Override
        public void handleValue(CreateCustomerActivity activity, CustomerType item) {
            // Changing the type decides on the next fill whether the name field and contact header
            // are shown, and how fillDataHolder builds the name.
            activity._dataHolder.getCustomerInfo().setType(item);
        }
    }

    /**
     * Finds and configures the views and wires the type, tax, and create actions. Service package
     * and community clicks are wired later in onFillUI, because whether they are pickable depends
     * on the loaded lists.
     */
    @Override
    public void createUI() {
        setContentView(R.layout.create_customer);
        setTitle(TerminologyString.format("Create %s", TerminologyValues.CUSTOMER));
        _type = (DefaultFieldLayout) findViewById(R.id.customer_type);

        _type.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // Saves typed text before the dialog opens, since the dialog's listener rebuilds
                // the screen from the holder.
                fillDataHolder();
                handleTypeClick();
            }
        });

        _customerName = (DefaultEditFieldLayout) findViewById(R.id.customer_name);
        _customerName.getValueView().setMaxLengthFilter(MAX_CUSTOMER_NAME_LENGTH);

        _customerContactHeader = findViewById(R.id.customer_contact_header);
        _customerContactFirstName = (DefaultEditFieldLayout) findViewById(R.id.customer_contact_first_name);
        _customerContactFirstName.getValueView().setMaxLengthFilter(MAX_CONTACT_FIRST_NAME_LENGTH);
        // The person-name input type with word capitalisation starts each part of the name with a
        // capital on the soft keyboard.
        _customerContactFirstName.getValueView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        _customerContactLastName = (DefaultEditFieldLayout) findViewById(R.id.customer_contact_last_name);
        _customerContactLastName.getValueView().setMaxLengthFilter(MAX_CONTACT_LAST_NAME_LENGTH);
        _customerContactLastName.getValueView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        _customerContactPhone = (DefaultEditFieldLayout) findViewById(R.id.customer_contact_phone);
        _customerContactPhone.getValueView().setInputType(InputType.TYPE_CLASS_PHONE);

        _customerContactEmail = (DefaultEditFieldLayout) findViewById(R.id.customer_contact_email);
        _customerContactEmail.getValueView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ((TextView) findViewById(R.id.customer_site_details_label)).setText(TerminologyString.format("%s Details", TerminologyValues.SITE));
        LinearLayout customerAddressLayout = (LinearLayout) findViewById(R.id.customer_address_container);

        // Requires init to have created the helper; it adds its address views into this container.
        _editAddressHelper.createUI(this, customerAddressLayout);

        _taxItem = (DefaultFieldLayout) findViewById(R.id.customer_tax);
        _taxItem.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                fillDataHolder();
                handleTaxItemClick();
            }
        });

        _taxCode = (DefaultFieldLayout) findViewById(R.id.customer_tax_code);
        _taxCode.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                fillDataHolder();
                handleTaxCodeClick();
            }
        });

        _servicePackage = (DefaultFieldLayout) findViewById(R.id.customer_service_package);

        _community = (DefaultFieldLayout) findViewById(R.id.customer_work_zone);
        // The label must be set before the required-field loop below, or the asterisk would be
        // appended to the old label and then overwritten.
        _community.setLabel(TerminologyString.format(TerminologyValues.WORK_ZONE));

        Button createButton = (Button) findViewById(R.id.create_customer);
        createButton.setText(TerminologyString.format("Create %s", TerminologyValues.CUSTOMER));
        createButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onSave();
            }
        });

        // Mark required fields
        ArrayList<BaseDefaultFieldLayout> fields = new ArrayList<BaseDefaultFieldLayout>();
        fields.add(_customerName);
        fields.add(_customerContactFirstName);
        fields.add(_customerContactLastName);
        fields.add(_customerContactPhone);
        fields.add(_servicePackage);
        fields.add(_community);

        for (BaseDefaultFieldLayout field : fields) {
            // Appends a marker to whatever label is current, for example "Phone" becomes "Phone*".
            field.setLabel((field.getLabelView().getText()) + "*");
        }
    }

    /**
     * Opens a selection list over the community source, which is already filtered to the current
     * user; the pick returns in onOkResult under ACTION_GET_COMMUNITY.
     */
    public void handleCommunityClick() {
        SelectionListActivity.Configuration<BaseOnlineListDataObject> conf = new SelectionListActivity.Configuration<>();
        conf
                .setTitleObjectName(TerminologyString.format(TerminologyValues.WORK_ZONE))
                .setListDataSource(getDataSource().getCommunityDataSource())
                .startActivityForResult(this, ACTION_GET_COMMUNITY);
    }

    @Override
    public void init(Intent intent) {
        super.init(intent);
        _editAddressHelper = new UIEditAddressHelper(TerminologyString.format("%s address", TerminologyValues.SITE));
        // The address is optional for this screen, Canadian states are offered, and street and
        // city lengths are capped by the class constants.
        _editAddressHelper
                .setShowCanadianStates(true)
                .setRequired(false)
                .setMaxCityLength(MAX_CITY_LENGTH)
                .setMaxStreetLength(MAX_STREET_LENGTH);
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        // Gives the menu the same save path as the create button, through onSave.
        menuBuilder.addSaveMenuItem(new ActivityAction<CreateCustomerActivity>() {
            @Override
            public void onAction(CreateCustomerActivity activity) {
                activity.onSave();
            }
        });
    }

    @Override
    public void onOkResult(int requestCode, Intent data) {
        super.onOkResult(requestCode, data);
        // The address helper handles its own request codes; when it returns true, the result is
        // not examined further here.
        if (_editAddressHelper.onOkResult(requestCode, data)) return;
        if (requestCode == ACTION_GET_SERVICE_PACKAGE) {
            // Both list activities return their pick under the "selectionResult" extra; request
            // codes not matched here are ignored.
            Model servicePackage = (Model) IntentHelper.getParcelableExtra(data, "selectionResult");
            _dataHolder.getCustomerInfo().setServicePackage(servicePackage);
        } else if (requestCode == ACTION_GET_COMMUNITY) {
            BaseOnlineListDataObject community = (BaseOnlineListDataObject) IntentHelper.getParcelableExtra(data, "selectionResult");
            _dataHolder.getCustomerInfo().setCommunity(community);
        }
    }

    /**
     * Refreshes the holder from the fields and validates; only on success does it send the create
     * message in the background.
     */
    public void onSave() {
        fillDataHolder();
        if (!isValid()) {
            return;
        }
        executeTask(new MibetroAsyncTask<BaseActivity, WOCustomer>("Creating customer...") {

            @Override
            public void handleResult(WOCustomer customer, BaseActivity ui) {
                Intent result = new Intent();
                IntentHelper.putExtra(result, INTENT_CUSTOMER_DATA, customer);
                finishWithOK(result);
            }

            @Override
            public void handleException(Exception ex, BaseActivity uiObject) {
                // A unique-constraint failure from the server gets a specific message naming the
                // customer; any other error falls through to the default handling.
                if (ex instanceof ServerFailureException) {
                    ServerFailureException sfe = (ServerFailureException) ex;
                    // Server reports that the proposed name is already taken
                    if (ServerFailureException.FAILED_UNIQUE_CONSTRAINT == sfe.getXsc()) {
                        // For a residential customer this is the name joined from the contact
                        // names.
                        String customerName = _dataHolder.getCustomerInfo().getName();
                        error(TerminologyString.format("%s with name %s already exists. Please, use different name.", TerminologyValues.CUSTOMER, customerName));
                        return;
                    }
                }
                super.handleException(ex, uiObject);
            }

            @Override
            public WOCustomer makeBackgroundJob() throws Exception {
                CreateCustomerMessage msg = new CreateCustomerMessage(_dataHolder.getCustomerInfo());
                getContext().getMessageManager().sendMessageOnline(msg);
                return msg.getCustomer();
            }
        });
    }

    @Override
    public void restoreDataState(BundleReader bundleReader) {
        super.restoreDataState(bundleReader);
        // The restored holder can be null if state was saved before the first fill; onFillUI then
        // creates a fresh one.
        _dataHolder = (DataHolder) bundleReader.getMibetroParcelable("dataHolder");
        bundleReader.readMibetroBundleableState("editAddressHelper", _editAddressHelper);
    }

    @Override
    public void saveDataState(BundleWriter bundleWriter) {
        super.saveDataState(bundleWriter);
        // Pulls typed text into the holder before it is written, so edits survive recreation of
        // the activity.
        fillDataHolder();
        bundleWriter.putMibetroParcelable("dataHolder", _dataHolder);
        bundleWriter.writeMibetroBundleableState("editAddressHelper", _editAddressHelper);
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        return new DataSource(getContext());
    }

    /**
     * Writes the holder into the views. The holder is created and defaulted only when none exists,
     * so a restored holder keeps the user's choices.
     */
    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        int visibility;

        if (_dataHolder == null) {
            _dataHolder = new DataHolder();
            // Preselection uses the loaded lists: exactly one community or package is filled in
            // automatically, and any other count leaves the field empty for the user to pick.
            if (dataSource.isSingleCommunity()) {
                _dataHolder.getCustomerInfo().setCommunity(dataSource.getSingleCommunity());
            }

            if (dataSource.isSingleServicePackage()) {
                _dataHolder.getCustomerInfo().setServicePackage(dataSource.getSingleServicePackage());
            }
        }

        _type.setValue(_dataHolder.getCustomerInfo().getType().getDisplayableName());

        if (_dataHolder.getCustomerInfo().isCommercial()) {
            _customerName.setValue(_dataHolder.getCustomerInfo().getName());
            _customerName.setVisibility(View.VISIBLE);
            _customerContactHeader.setVisibility(View.VISIBLE);
        } else {
            _customerName.setVisibility(View.GONE);
            _customerContactHeader.setVisibility(View.GONE);
        }
        _customerContactFirstName.setValue(_dataHolder.getCustomerInfo().getContactFirstName());
        _customerContactLastName.setValue(_dataHolder.getCustomerInfo().getContactLastName());
        _customerContactPhone.setValue(_dataHolder.getCustomerInfo().getContactPrimaryPhone());
        _customerContactEmail.setValue(_dataHolder.getCustomerInfo().getContactPrimaryEmail());

        _editAddressHelper.onFillUI();

        // Tax fields appear only when the session has invoices and the workflow settings put tax
        // in the system; otherwise they are hidden, though any stored values are still set into
        // them.
        boolean visibleTaxSection = getContext().getSession().isInvoices()
                && getContext().getStaticData().getWorkFlowSettings().isTaxInSystem();
        TaxItem customerTaxItem = _dataHolder.getCustomerInfo().getCustomerTaxItem();
        TaxCode customerTaxCode = _dataHolder.getCustomerInfo().getCustomerTaxCode();

        _taxItem.setValue(customerTaxItem == null ? "" : customerTaxItem.getDisplayableName());
        _taxCode.setValue(customerTaxCode == null ? "" : customerTaxCode.getDisplayableName());
        visibility = visibleTaxSection ? View.VISIBLE : View.GONE;
        _taxItem.setVisibility(visibility);
        _taxCode.setVisibility(visibility);

        BaseOnlineListDataObject servicePackage = _dataHolder.getCustomerInfo().getServicePackage();
        _servicePackage.setValue(servicePackage != null ? servicePackage.getDisplayableName() : "");
        // With exactly one package the field is hidden and gets no click listener, since the
        // choice was made automatically on first fill.
        _servicePackage.setVisibility(dataSource.isSingleServicePackage() ? View.GONE : View.VISIBLE);
        if (!dataSource.isSingleServicePackage()) {
            _servicePackage.setOnClickListenerAndArrow(new SafeClickListener() {
                @Override
                public void handle() {
                    fillDataHolder();
                    handleServicePackageClick();
                }
            });
        }

        BaseOnlineListDataObject community = _dataHolder.getCustomerInfo().getCommunity();
        _community.setValue(community != null ? community.getDisplayableName() : "");
        // Same rule as the service package: with a single community the field is hidden and not
        // pickable.
        _community.setVisibility(dataSource.isSingleCommunity() ? View.GONE : View.VISIBLE);
        if (!dataSource.isSingleCommunity()) {
            _community.setOnClickListenerAndArrow(new SafeClickListener() {
                @Override
                public void handle() {
                    fillDataHolder();
                    handleCommunityClick();
                }
            });
        }

    }

    @Override
    public boolean isEnforceLoadOnBack() {
        return false;
    }

    /**
     * Owns the two list sources the pickers use, loads both, and parcels them with its superclass
     * state. The community list carries a permanent filter on the signed-in user's employee id.
     */
    public static class DataSource extends AbstractDataSource {
        private final ModelListDataSource _servicePackageDataSource;
        private final SimpleOnlineListDataSource<BaseOnlineListDataObject, CommunityListMessage> _communityDataSource;

        public DataSource(MibetroContext context) {
            super(PersistIsLoadedState.PersistState);
            _servicePackageDataSource = new ModelListDataSource(ModelType.SERVICE_PACKAGE);
            _communityDataSource = new SimpleOnlineListDataSource<>(CommunityListMessage.class);
            _communityDataSource.setPermanentFilters(Arrays.asList(
                    KnownMessageFiltersFactory.createFilterByEmployeeId(context.getSession().getUserId())));
        }

        /**
         * Reads the superclass state first, then the package source, then the community source,
         * matching the write order in writeToParcel.
         */
        private DataSource(ParcelReader in) {
            super(in);
            _servicePackageDataSource = (ModelListDataSource) in.readMibetroParcelable();
            _communityDataSource = (SimpleOnlineListDataSource<BaseOnlineListDataObject, CommunityListMessage>) in.readMibetroParcelable();
        }

        public SimpleOnlineListDataSource<BaseOnlineListDataObject, CommunityListMessage> getCommunityDataSource() {
            return _communityDataSource;
        }

        public ModelListDataSource getServicePackageDataSource() {
            return _servicePackageDataSource;
        }

        /**
         * Returns the sole record only when the list has exactly one entry; with 0 or 3 records,
         * for example, it returns null.
         */
        public BaseOnlineListDataObject getSingleCommunity() {
            List<BaseOnlineListDataObject> records = getCommunityDataSource().getRecords();
            return records.size() == 1 ? records.get(0) : null;
        }

        public Model getSingleServicePackage() {
            List<Model> records = getServicePackageDataSource().getRecords();
            return records.size() == 1 ? records.get(0) : null;
        }

        /**
         * Uses the same exactly-one test as getSingleCommunity, so a true result guarantees that
         * getter returns non-null.
         */
        public boolean isSingleCommunity() {
            return getCommunityDataSource().getRecords().size() == 1;
        }

        public boolean isSingleServicePackage() {
            return getServicePackageDataSource().getRecords().size() == 1;
        }

        @Override
        public void loadDataImpl(boolean useCache, DataSourceLoadingContext context) throws Exception {
            _servicePackageDataSource.loadData(useCache, context);
            _communityDataSource.loadData(useCache, context);
        }

        @Override
        public void writeToParcel(ParcelWriter out) {
            super.writeToParcel(out);
            out.writeMibetroParcelable(_servicePackageDataSource);
            out.writeMibetroParcelable(_communityDataSource);
        }
    }

}
