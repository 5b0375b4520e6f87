/*
 * Shows the last step of a work-order creation wizard: a summary of the CreateWOData being built,
 * where each row can be tapped to reopen the matching wizard step. The nested DataSource reads
 * that data from the launching intent's "data" extra, fills in defaults and caches display strings
 * in loadDataImpl, and onFillUI then copies them into the rows that createUI built. Sub-screens
 * return through onOkResult, which swaps in their CreateWOData, while the pick-list listeners
 * change the data in place and reload. Saving checks the emergency-assignee rule, stores the work
 * order, sends a CreateWOMessage and returns the new id under "storageWoId", which
 * handleCreateWoWizardResult opens in WODetailsActivity.
 */
package com.mibetro.ui.wocreate;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mibetro.common.Tools;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.OnlineSelectionListModel;
import com.mibetro.common.ui.asynctask.DelegatedUIActionAsyncTask;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.ActivityWithDataSource;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.AbstractDataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.PersistIsLoadedState;
import com.mibetro.common.ui.delegatedactions.ActivityIntentWrapper;
import com.mibetro.common.ui.delegatedactions.DelegatedUIAction;
import com.mibetro.common.ui.dialogs.PersistentPickListDialog;
import com.mibetro.common.utils.IdAndName;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.devbrand.R;
import com.mibetro.staticdata.Priority;
import com.mibetro.staticdata.SubType;
import com.mibetro.staticdata.TaxItem;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.WorkFlowSettings;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.ui.RequestCodes;
import com.mibetro.ui.wo.WODetailsActivity;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.EmployeeInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReviewAndConfirmActivity extends ActivityWithDataSource<ReviewAndConfirmActivity.DataSource> {

    /**
     * Exposes the shared wizard request code through this class; the OK result for it carries the
     * same "storageWoId" extra that handleCreateWoWizardResult reads.
     */
    public static final int WO_WIZARD_REQUEST_CODE = RequestCodes.MY_WORK_WO_WIZARD_REQUEST_CODE;
    
    /**
     * One request code is used by every sub-screen launched from here: contact info, locations,
     * categories, assignment editor and appointment picker. onOkResult treats any OK result with
     * this code as a replacement CreateWOData in the "data" extra.
     */
    public final static int NEXT_REQUEST_CODE = RequestCodes.CREATE_WO_NEXT_REQUEST_CODE; 
    
    /**
     * Shared by validate at save time and by OnChooseAssigneeListener when Unassigned is picked;
     * the %s is filled with the configured term for a work order.
     */
    private static final TerminologyString EMERGENCY_UNASSIGNED_ERROR = new TerminologyString(
            "Emergency %s can't be unassigned.", TerminologyValues.WORK_ORDER);
    
    /**
     * Summary rows are created in createUI in this order and filled and wired on each onFillUI;
     * _invoiceable instead comes from the inflated layout.
     */
    private DefaultFieldLayout _client;
    private DefaultFieldLayout _store;
    private DefaultFieldLayout _contact;
    private DefaultFieldLayout _contactInfo;
    private DefaultFieldLayout _category;
    private DefaultFieldLayout _serviceTask;
    private DefaultFieldLayout _description;
    private DefaultFieldLayout _subType;
    private DefaultFieldLayout _appointmentType;
    private DefaultFieldLayout _appointmentTime;
    private DefaultFieldLayout _priority;
    private DefaultFieldLayout _primaryAssignee;
    private DefaultFieldLayout _secondaryAssignees;
    private CheckBox _invoiceable;


    /**
     * Static, so that the activity that started the wizard can handle its OK result. It reads the
     * StorageId under "storageWoId", the key onSave writes, and opens the details screen for that
     * id under the same key.
     */
    public static void handleCreateWoWizardResult(Activity activity, Intent intent) {
        @SuppressWarnings("unchecked")
        StorageId woId = (StorageId) intent.getSerializableExtra("storageWoId");
        Intent woDetailsIntent = new Intent(activity,WODetailsActivity.class);
        woDetailsIntent.putExtra("storageWoId",woId);
        activity.startActivity(woDetailsIntent);
    }

    /**
     * Wraps the contact-info step so a background job can return it; that screen reports back
     * under NEXT_REQUEST_CODE.
     */
    private DelegatedUIAction<BaseActivity> getContactInfoIntentWrapper(CreateWOData data) {
        return CustomerContactHelper.prepareContactInfoActivity(this, data, NEXT_REQUEST_CODE);
    }

    /**
     * Offers only Unscheduled and ToBeScheduled; the choice is handled by
     * OnChooseAppointmentTypeListener.
     */
    private void onChangeAppointment() {
        List<WorkOrder.AccessType> items = new ArrayList<WorkOrder.AccessType>();
        items.add(WorkOrder.AccessType.Unscheduled);
        items.add(WorkOrder.AccessType.ToBeScheduled);
        showDialog(PersistentPickListDialog.createEnumDialog("Change Appointment Type", items, new OnChooseAppointmentTypeListener()));

    }

    /**
     * Static and given the activity as an argument, so the dialog listener keeps no reference to
     * the activity that created it. ToBeScheduled opens the appointment picker on a new
     * CreateWOData built from the current one, so the data source's own object keeps its old
     * access type. Any other choice is applied to the current data right away.
     */
    public static class OnChooseAppointmentTypeListener implements PersistentPickListDialog.OnItemClickListener<ReviewAndConfirmActivity, WorkOrder.AccessType> {
        @Override
        public void onClick(ReviewAndConfirmActivity activity, WorkOrder.AccessType data) {
            if (data == WorkOrder.AccessType.ToBeScheduled) {
                CreateWOData appointmentData = new CreateWOData(activity.getDataSource().getData());
                appointmentData.setAccessType(data);
                SimpleDateTimeSelectionModel appointmentSelModel = new AppointmentSelectionModel(appointmentData);
                // A start of 0 means no appointment has been chosen yet, so the picker opens with
                // no interval preset; otherwise the existing start and end are passed in to be
                // edited.
                if (appointmentData.getAppointmentStart() == 0) {
                    appointmentSelModel.showActivity(activity, NEXT_REQUEST_CODE);
                } else {
                    appointmentSelModel.showActivity(activity, NEXT_REQUEST_CODE, appointmentData.getAppointmentStart(), appointmentData.getAppointmentEnd());
                }
            } else {
                // Unscheduled: the data is changed in place, and clearing the start to 0 makes
                // onFillUI hide the Requested Arrival Time row after the reload.
                CreateWOData appointmentData = activity.getDataSource().getData();
                appointmentData.setAccessType(data);
                appointmentData.setAppointmentStart(0);
                activity.loadDataAndUpdateUI();
            }
        }
    }


    /**
     * Only the label is set here; the value and the click handler are set on each onFillUI because
     * they depend on the loaded data.
     */
    public DefaultFieldLayout createLayout(String label) {
        DefaultFieldLayout layout = new DefaultFieldLayout(this);
        layout.setLabel(label);
        return layout;
    }

    @Override
    public void createUI() {
        // The save button and the menu save item both go through onSave, so validation always runs
        // before a work order is stored.
        setContentView(R.layout.review_and_confirm);
        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        Button saveBtn = (Button)findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new SafeClickListener() {
            @Override
            public void handle() {
                onSave();
            }
        });

        _invoiceable = (CheckBox) findViewById(R.id.invoiceable);
        // Labels come from TerminologyString so the configured terms for customer, site, category,
        // service and tech are shown, not fixed words.
        _client = createLayout(new TerminologyString(TerminologyValues.CUSTOMER).toString());
        _store = createLayout(new TerminologyString(TerminologyValues.SITE).toString());
        _contact = createLayout("Contact");
        _contactInfo = createLayout("Contact Info");
        _category = createLayout(new TerminologyString(TerminologyValues.CATEGORY).toString());
        _serviceTask  = createLayout(new TerminologyString(TerminologyValues.SERVICE).toString());
        _description = createLayout("Description");
        _subType  = createLayout("Type");
        _appointmentType = createLayout("Appointment");
        _appointmentTime = createLayout("Requested Arrival Time");
        _priority = createLayout("Priority");
        _primaryAssignee = createLayout(new TerminologyString("Primary %1$s", TerminologyValues.TECH).toString());
        _secondaryAssignees = createLayout(new TerminologyString("Secondary %1$s",TerminologyValues.TECHS).toString());

        // The order of addView is the order of the rows on screen.
        container.addView(_client);
        container.addView(_store);
        container.addView(_contact);
        container.addView(_contactInfo);
        container.addView(_category);
        container.addView(_serviceTask);
        container.addView(_description);
        container.addView(_subType);
        container.addView(_appointmentType);
        container.addView(_appointmentTime);
        container.addView(_priority);
        container.addView(_primaryAssignee);
        container.addView(_secondaryAssignees);
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        // Same path as the save button.
        menuBuilder.addSaveMenuItem(new ActivityAction<ReviewAndConfirmActivity>() {
            public void onAction(ReviewAndConfirmActivity activity) {
                activity.onSave();
            }
        });
    }

    /**
     * On a validation failure the message is shown and the screen stays open with the data
     * unchanged. Otherwise saveNewWorkOrder returns the new StorageId, which is passed to the
     * CreateWOMessage together with the same data and returned to the caller under "storageWoId".
     */
    private void onSave() {
        String errorMessage = validate();
        if (!Tools.isEmpty(errorMessage)) {
            showValidationError(errorMessage);
            return;
        }
        final StorageId workOrderId = getContext().getWorkOrderManager().saveNewWorkOrder(this.getDataSource().getData());
        final CreateWOMessage msg = new CreateWOMessage(workOrderId, getDataSource().getData());
        getContext().getMessageManager().sendMessage(msg);
        final Intent workOrderNavigationResult = new Intent();
        workOrderNavigationResult.putExtra("storageWoId", workOrderId);
        finishWithOK(workOrderNavigationResult);
    }

    /**
     * Returns null when the data may be saved, otherwise the message to show. The only rule is
     * that an emergency priority needs at least one assignee. For example, an emergency priority
     * with an empty assignee list gives the error, one assignee gives null, and a null priority
     * always passes.
     */
    private String validate() {
        CreateWOData data = getDataSource().getData();
        if (data.getAssignees().isEmpty() && data.getPriority() != null && data.getPriority().isEmergency()) {
            return EMERGENCY_UNASSIGNED_ERROR.toString();
        }
        return null;
    }

    /**
     * Handles the two-choice technician dialog from onTechEditAssignment. The public constructor
     * fixes Unassigned to id 0 and Assign To Me to id 1, which must match the IdAndName ids built
     * there. Any other id would only clear the assignees.
     */
    public static class OnChooseAssigneeListener implements PersistentPickListDialog.OnItemClickListener<ReviewAndConfirmActivity, IdAndName> {

        private final int _uNASSIGNED;
        private final int _aSSIGN_TO_ME;

        public OnChooseAssigneeListener() {
            this(0, 1);
        }

        /**
         * Keeps the ids that onClick compares against the picked item's getId().
         */
        private OnChooseAssigneeListener(int unassignedCode, int assignToMeCode) {
            this._uNASSIGNED = unassignedCode;
            this._aSSIGN_TO_ME = assignToMeCode;
        }

        @Override
        public void onClick(ReviewAndConfirmActivity activity, IdAndName data) {
            CreateWOData woData = activity.getDataSource().getData();
            // The check runs before anything is cleared, so a rejected Unassigned pick on an
            // emergency leaves the existing assignees as they were.
            if (_uNASSIGNED == data.getId() && woData.getPriority() != null && woData.getPriority().isEmergency()) {
                activity.showValidationError(EMERGENCY_UNASSIGNED_ERROR.toString());
                return;
            }
            // Removes all current assignees, so the choice replaces the earlier assignment instead
            // of adding to it; Unassigned ends with an empty list.
            woData.getAssignees().clear();
            if (data.getId() == _aSSIGN_TO_ME) {
                woData.getAssignees().add(EmployeeInfo.createCurrentUserAsPrimaryAssignee(activity.getContext()));
            }
            activity.loadDataAndUpdateUI();
        }
    }

    /**
     * Sets the chosen priority in place and reloads so the cached priority text is rebuilt.
     * Switching to an emergency with no assignee is not blocked here; validate catches it when
     * saving.
     */
    public static class OnChoosePriorityListener implements PersistentPickListDialog.OnItemClickListener<ReviewAndConfirmActivity, Priority> {

        @Override
        public void onClick(ReviewAndConfirmActivity activity, Priority data) {
            activity.getDataSource().getData().setPriority(data);
            activity.loadDataAndUpdateUI();
        }
    }


    /**
     * Sets the chosen subtype in place and reloads so the subtype row shows its display name.
     */
    public static class OnChooseSubTypeListener implements PersistentPickListDialog.OnItemClickListener<ReviewAndConfirmActivity, SubType> {

        @Override
        public void onClick(ReviewAndConfirmActivity activity, SubType data) {
            activity.getDataSource().getData().setSubType(data);
            activity.loadDataAndUpdateUI();
        }
    }

    @Override
    public void onOkResult(int requestCode, Intent intent) {
        super.onOkResult(requestCode, intent);
        if (requestCode == NEXT_REQUEST_CODE || requestCode==OnlineSelectionListModel.REQUEST_CODE_FILTER) {
            CreateWOData createdData = (CreateWOData)IntentHelper.getParcelableExtra(intent, "data");
            getDataSource().setData(createdData);
        }
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        return new DataSource(intent);
    }

    /**
     * Manager path: the assignment editor gets a WizardEmployeeInfoProvider over the current data.
     * The intent is built inside a background job, and the returned ActivityIntentWrapper starts
     * the editor under NEXT_REQUEST_CODE so that onOkResult receives its result.
     */
    private void onManagerEditAssignment() {
        final DataSource dataSource = getDataSource();
        executeTask(new DelegatedUIActionAsyncTask() {
             @Override
             public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                     throws Exception {
                 CreateWOData data = dataSource.getData();
                 EditAssignmentActivity.WizardEmployeeInfoProvider provider = new EditAssignmentActivity.WizardEmployeeInfoProvider(data);
                 Intent intent = new Intent(ReviewAndConfirmActivity.this, EditAssignmentActivity.class);
                 IntentHelper.putExtra(intent, "provider", provider);
                 return new ActivityIntentWrapper(intent, NEXT_REQUEST_CODE);
             }
         });
    }

    /**
     * Technician path: only Unassigned (id 0) or the current user (id 1), and these ids must agree
     * with OnChooseAssigneeListener's default codes.
     */
    private void onTechEditAssignment() {
        final IdAndName assignToMe = new IdAndName(1, "Assign To Me");
        final IdAndName unassigned = new IdAndName(0, "Unassigned");
        final List<IdAndName> items = Arrays.asList(unassigned, assignToMe);
        showDialog(PersistentPickListDialog.createDialog("Assign", items, new OnChooseAssigneeListener()));
    }

    /**
     * Holds the CreateWOData being built plus its display strings, which loadDataImpl computes and
     * onFillUI reads through the getters. All of these are written into the parcel, so a restored
     * instance keeps both the data and the strings it had.
     */
    public static class DataSource extends AbstractDataSource {

        private CreateWOData _data;

        private String _client;
        private String _store;
        private String _contact;
        private String _contactInfo;
        private String _category;
        private String _service;
        private String _description;
        private String _subType;
        private String _pteType;
        private String _tech;
        private String _priority;

        public String getCategory() {
            return _category;
        }

        public String getClient() {
            return _client;
        }

        public String getContact() {
            return _contact;
        }

        public String getContactInfo() {
            return _contactInfo;
        }

        public CreateWOData getData() {
            return _data;
        }

        public String getDescription() {
            return _description;
        }

        public String getPriority() {
            return _priority;
        }

        public String getPteType() {
            return _pteType;
        }

        public String getService() {
            return _service;
        }

        public String getStore() {
            return _store;
        }

        public String getSubType() {
            return _subType;
        }

        public String getTech() {
            return _tech;
        }

        /**
         * Read from the data itself rather than from a cached string, so it always reflects the
         * last setInvoiceable.
         */
        public boolean isInvoiceable() {
            return _data.isInvoiceable();
        }

        @Override
        public void loadDataImpl(boolean refresh, DataSourceLoadingContext context) throws Exception {
            if (_data.getSubType() == null) {
                _data.setSubType(context.getStaticData().getDefaultSubType());
            }
            WorkFlowSettings workFlowSettings = context.getStaticData().getWorkFlowSettings();
            if (_data.getLocation().getTaxItemGroupId() == 0 && workFlowSettings.isTaxInSystem()) {
                TaxItem taxItem = context.getStaticData().getDefaultTaxItem();
                if (taxItem != null) {
                    _data.getLocation().setRateIndex(taxItem.getRateIndex());
                    _data.getLocation().setTaxRate(taxItem.getRate());
                    _data.getLocation().setTaxItemGroupId(taxItem.getServerId());
                } else {
                    _data.getLocation().setRateIndex(0);
                    _data.getLocation().setTaxRate(BigDecimal.ZERO);
                    _data.getLocation().setTaxItemGroupId(0);
                }
            }
            _client = _data.getCustomer().getDisplayableName();
            _store = _data.getLocation().getDisplayableName();
            _contact = _data.getPersonName();
            _contactInfo = _data.getContact();
            _category = _data.getCategory().getDisplayableName();
            _service = _data.getServiceTask().getDisplayableName();
            _description = _data.getDescription();
            _subType = _data.getSubType().getDisplayableName();
            _pteType = _data.getAccessType().getDisplayableName();
            _tech = _data.getPrimaryAssignee() != null ? _data.getPrimaryAssignee().getDisplayableName() : null;
            _priority = _data.getPriority() != null ? _data.getPriority().getDisplayableName() : null;
            // Set to true on every load; the store row's click sets it back to false before
            // opening the locations list.
            _data.setTerminateWizardAfterContacts(true);
        }

        /**
         * Replaces the whole object; the cached display strings stay as they were until
         * loadDataImpl runs again.
         */
        public void setData(CreateWOData data) {
            this._data = data;
        }

        /**
         * Writes straight into the data, without a reload, because no cached string depends on
         * this flag.
         */
        public void setInvoiceable(boolean invoiceable) {
            this._data.setInvoiceable(invoiceable);
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeMibetroParcelable(_data);
            writer.writeString(_client);
            writer.writeString(_store);
            writer.writeString(_contact);
            writer.writeString(_contactInfo);
            writer.writeString(_category);
            writer.writeString(_service);
            writer.writeString(_description);
            writer.writeString(_subType);
            writer.writeString(_pteType);
            writer.writeString(_tech);
            writer.writeString(_priority);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        private DataSource(ParcelReader reader) {
            super(reader);
            _data = (CreateWOData) reader.readMibetroParcelable();
            _client = reader.readString();
            _store = reader.readString();
            _contact = reader.readString();
            _contactInfo = reader.readString();
            _category = reader.readString();
            _service = reader.readString();
            _description = reader.readString();
            _subType = reader.readString();
            _pteType = reader.readString();
            _tech = reader.readString();
            _priority = reader.readString();
        }

        public DataSource(Intent intent) {
            // Only the data is read here; the display strings stay null until loadDataImpl fills
            // them, and ReLoadAfterRestore is passed to the base class.
            super(PersistIsLoadedState.ReLoadAfterRestore);
            _data = (CreateWOData) IntentHelper.getParcelableExtra(intent, "data");
        }

    }

    @Override
    public void onFillUI(final DataSource dataSource) {
        super.onFillUI(dataSource);
        _client.setValue(dataSource.getClient());
        // Resets part of the current data and then restarts the client search from its first
        // activity, with a WizardHandler carrying that same data object.
        _client.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                CreateWOData data = dataSource.getData();
                data.partialReset(getContext());
                new ClientSearchActivityModel(new ClientSearchActivityModel.WizardHandler(data))
                            .showFirstActivity(ReviewAndConfirmActivity.this);
            }
        });
        _store.setValue(dataSource.getStore());
        _store.setOnClickListenerAndArrow(dataSource.getData().isSingleLocation()? null : new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {

                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                            throws Exception {
                        // Clears the flag that loadDataImpl sets, before the locations list opens
                        // for the customer's server id.
                        final CreateWOData data = dataSource.getData();
                        data.setTerminateWizardAfterContacts(false);
                        Intent intent = new Intent(getAndroidContext(), CustomerLocationsListActivity.class);
                        intent.putExtra("customer", data.getCustomer().getServerId());
                        IntentHelper.putExtra(intent, "selection_handler", new CustomerLocationsListActivity.WizardHandler(data));
                        return new ActivityIntentWrapper(intent, NEXT_REQUEST_CODE);
                    }
                });
            }
        });

        _contact.setValue(dataSource.getContact());
        // The locations handler is built on the UI thread, before the task runs. With no person
        // chosen yet the job opens the contact-info step; otherwise it replays the location step
        // for the current location.
        _contact.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                final CustomerLocationsListActivity.WizardHandler locationsHandler = new CustomerLocationsListActivity.WizardHandler(dataSource.getData());
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                            throws Exception {
                        final CreateWOData data = dataSource.getData();
                        if (data.getPerson() == null) {
                            return getContactInfoIntentWrapper(data);
                        } else {
                            return locationsHandler.handle(context, dataSource.getData().getLocation(),
                                    dataSource.getData().isSingleLocation());
                        }
                    }
                });
            }
        });

        _contactInfo.setValue(dataSource.getContactInfo());
        // A contact added during the wizard is edited in the contact-info form; otherwise the job
        // replays the contact list for the chosen person.
        _contactInfo.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                            throws Exception {
                        CreateWOData data = dataSource.getData();
                        if (data.isHasAddedContact()) {
                            return getContactInfoIntentWrapper(data);
                        } else {
                            return new CustomerContactListActivity.WizardHandler(data).handle(context,data.getPerson());
                        }
                    }
                });
            }
        });

        _category.setValue(dataSource.getCategory());
        _category.setOnClickListenerAndArrow(getDataSource().getData().isSingleCategory() ? null : new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                            throws Exception {
                        // The category list's data source is loaded in the background, before the
                        // intent is built, so the list opens already filled; it and the selection
                        // handler travel as extras.
                        CreateWOData data = dataSource.getData();
                        AbstractDataSource categoriesSource =
                                ServiceCategoryListActivity.createStandAloneDataSource(data.getLocationContextId(context), data.isWoContext());
                        categoriesSource.loadData(false, context);
                        Intent intent = new Intent(getAndroidContext(), ServiceCategoryListActivity.class);
                        IntentHelper.putExtra(intent, "data_source", categoriesSource);
                        IntentHelper.putExtra(intent, "selection_handler", new ServiceCategoryListActivity.WizardHandler(data));
                        return new ActivityIntentWrapper(intent, NEXT_REQUEST_CODE);
                    }
                });
            }
        });

        _serviceTask.setValue(dataSource.getService());
        _serviceTask.setOnClickListenerAndArrow(getDataSource().getData().isSingleServiceTask() ? null : new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                            throws Exception {
                        CreateWOData data = dataSource.getData();
                        // Replays the service-task choice for the current category.
                        return new ServiceCategoryListActivity.WizardHandler(data).handle(context, data.getCategory(), data.isSingleCategory());
                    }
                });
            }
        });

        // An empty description shows "N/A". Clicking replays the service list for the current
        // service task, which is where the description is entered.
        _description.setValue(Tools.isEmpty(dataSource.getDescription()) ? "N/A" : dataSource.getDescription());
        _description.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                executeTask(new DelegatedUIActionAsyncTask() {
                    @Override
                    public DelegatedUIAction<BaseActivity> makeBackgroundJob(DataSourceLoadingContext context)
                            throws Exception {
                        CreateWOData data = dataSource.getData();
                        return new ServiceListActivity.WizardHandler(data).handle(context, data.getServiceTask(), data.isSingleServiceTask());
                    }
                });
            }
        });

        _subType.setValue(dataSource.getSubType());
        _subType.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // The subtype choices are the static data's create-wizard subtypes, not all
                // subtypes.
                List<SubType> items = getContext().getStaticData().getCreateWizardSubTypes();
                showDialog(PersistentPickListDialog.createDialog("Subtypes List", items, new OnChooseSubTypeListener()));
            }
        });

        _appointmentType.setValue(dataSource.getPteType());
        // One listener serves both appointment rows, so tapping the time also offers the
        // access-type choice first.
        SafeClickListener changeAppointmentListener = new SafeClickListener() {
            @Override
            public void handle() {
                onChangeAppointment();
            }
        };

        _appointmentType.setOnClickListenerAndArrow(changeAppointmentListener);
        _appointmentTime.setOnClickListenerAndArrow(changeAppointmentListener);
        // The time row is shown only when a start has been set; its value is formatted either way.
        _appointmentTime.setVisibility((dataSource.getData().getAppointmentStart()!=0) ? View.VISIBLE : View.GONE);
        _appointmentTime.setValue(DateTools.formatTimeInterval(dataSource.getData().getAppointmentStart(),
                dataSource.getData().getAppointmentEnd()));

        _priority.setValue(dataSource.getPriority());
        _priority.setOnClickListenerAndArrow(new SafeClickListener() {
            @Override
            public void handle() {
                // Only priorities that have not been removed are offered.
                List<Priority> items = getContext().getStaticData().getAllNonRemoved(Priority.class);
                showDialog(PersistentPickListDialog.createDialog("Set Priority", items, new OnChoosePriorityListener()));
            }
        });

        SafeClickListener onEditAssignmentClicked = new SafeClickListener() {
            @Override
            public void handle() {
                // Sessions with work-order management rights get the full assignment editor; all
                // others get the two-choice dialog.
                if (getContext().getSession().isWorkOrderManage()) {
                    onManagerEditAssignment();
                } else {
                    onTechEditAssignment();
                }
            }
        };

        // An empty or null tech name shows "Unassigned".
        _primaryAssignee.setValue(Tools.isEmpty(dataSource.getTech()) ? "Unassigned" : dataSource.getTech());
        _primaryAssignee.setOnClickListenerAndArrow(onEditAssignmentClicked);
        _secondaryAssignees.setOnClickListenerAndArrow(onEditAssignmentClicked);
        final List<EmployeeInfo> secondaryAssignees = dataSource.getData().getSecondaryAssignees();
        // The secondary row is hidden when the list is empty; otherwise it shows the names joined
        // with "; ".
        _secondaryAssignees.setVisibility(!secondaryAssignees.isEmpty() ? View.VISIBLE : View.GONE);
        _secondaryAssignees.setValue(StringTools.joinUiList(secondaryAssignees, "; "));
        // setChecked runs before the new listener is attached. On a repeat fill the listener from
        // the previous fill may see this call, but it only writes back the value that was just
        // read.
        _invoiceable.setChecked(dataSource.isInvoiceable());
        _invoiceable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes each toggle straight into the data, so a later save or parcel write
                // includes it without a reload.
                dataSource.setInvoiceable(_invoiceable.isChecked());
            }
        });
    }
}
