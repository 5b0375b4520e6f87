/*
 * Lets the user edit who is assigned to a work order. A list header shows one primary and any
 * secondary assignees, and below it is an online list of available employees that can be filtered
 * by team and sorted. The DataSource keeps the assigned list in memory alongside the loaded
 * records list. Each action in updateAssignee moves EmployeeInfo objects between those two lists,
 * re-sorts the records and rebuilds the UI. An EmployeeInfoProvider read from the intent supplies
 * the starting assignees, the permission checks, the default server filter and what Save does with
 * the final selection. fillMessageFilters and readDataFromDataSource rely on the team filter that
 * createDataSource creates.
 */
package com.mibetro.ui.wocreate;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.MibetroContext;
import com.mibetro.common.Displayable;
import com.mibetro.common.Log;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.filters.FilterByParentServerId;
import com.mibetro.common.filters.FilterByWOServerId;
import com.mibetro.common.filters.MessageFilter;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.IntentHelper;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.ui.activities.lists.BaseOnlineListSearchActivity;
import com.mibetro.common.ui.controls.DefaultFieldLayout;
import com.mibetro.common.ui.controls.PickList;
import com.mibetro.common.ui.controls.SafeClickListener;
import com.mibetro.common.ui.core.ActivityAction;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MenuBuilder;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.datasources.list.BaseOnlineListDataSource;
import com.mibetro.common.ui.filters.BaseUIFilterWithPredefinedValues;
import com.mibetro.common.ui.filters.UIFilterByListSelection;
import com.mibetro.common.ui.filters.UIFilterWithPredefinedValuesSmallEnum;
import com.mibetro.common.ui.filters.ValidationResult;
import com.mibetro.data.Operation;
import com.mibetro.devbrand.R;
import com.mibetro.filters.FilterByAssignedEmployeeIds;
import com.mibetro.gps.GpsReason;
import com.mibetro.staticdata.Priority;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;
import com.mibetro.teamwork.ServiceTeam;
import com.mibetro.teamwork.ServiceTeamListMessage;
import com.mibetro.ui.KnownUIFiltersFactory;
import com.mibetro.wo.WOEmployee;
import com.mibetro.wo.WOSecondaryStatus;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.EmployeeInfo;
import com.mibetro.wo.create.EmployeeInfoSorting;
import com.mibetro.wo.update.AssignmentDif;
import com.mibetro.wo.update.WOUpdateEmployeesMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EditAssignmentActivity extends BaseOnlineListSearchActivity<EmployeeInfo, EditAssignmentActivity.DataSource> {

    /**
     * Intent extra key under which the caller stores the parcelable EmployeeInfoProvider;
     * DataSource(Intent) reads it back with IntentHelper.
     */
    public static final String INTENT_PROVIDER_KEY = "provider";

    private UIFilterByListSelection<ServiceTeam, ServiceTeamListMessage> _teamFilter;
    private UIFilterWithPredefinedValuesSmallEnum<EmployeeInfoSorting> _sorting;
    private ViewGroup _container;
    private TextView _secondaryLabel;
    private DefaultFieldLayout _primary;
    /**
     * Cached from the provider in onFillUI and read later by the click handlers of the primary,
     * secondary and available rows; it stays false until the first onFillUI, so no primary actions
     * are offered before then.
     */
    private boolean _canChangePrimary;

    public EditAssignmentActivity() {
        super(R.layout.edit_assignment);
    }

    @Override
    public DataSource createDataSource(Intent intent) {
        DataSource dataSource = new DataSource(intent);
        // init copies the provider's current assignees into the data source, so it must run after
        // the constructor has read the provider from the intent and before the provider's filter
        // is used below.
        dataSource.init(getContext());

        MessageFilter filter = dataSource.getEmployeeInfoProvider().getDefaultMessageFilter();
        MessageFilter[] defaultFilters = new MessageFilter[]{filter};
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view and this list
        // needs to stay resizable.
        ArrayList<MessageFilter> filters = new ArrayList<MessageFilter>(Arrays.asList(defaultFilters));

        _teamFilter = KnownUIFiltersFactory.getFilterByTeam(filters);
        addUIFilter(_teamFilter);

        SortOrderMapper mapper = new SortOrderMapper();
        List<EmployeeInfoSorting> employeeInfoSortings = Arrays.asList(EmployeeInfoSorting.values());
        // Selecting a sort order reloads the data; the SortOrderMapper turns the choice into a
        // SortOrderFilter that writes field and order attributes into the request.
        _sorting = new UIFilterWithPredefinedValuesSmallEnum<EmployeeInfoSorting>("Sort", "", mapper, employeeInfoSortings) {
            @Override
            public void onSelect(EmployeeInfoSorting selectedItem) {
                super.onSelect(selectedItem);
                loadDataAndUpdateUI(true);
            }
        };
        addUIFilter(_sorting);
        return dataSource;
    }

    @Override
    public void fillMessageFilters(ArrayList<MessageFilter> filters) {
        super.fillMessageFilters(filters);

        // With no team selected, the provider's default filter is added so the request stays
        // scoped: by customer community in the wizard, by work order server id for an existing
        // order.
        if (_teamFilter.isEmpty()) {
            MessageFilter filter = getDataSource().getEmployeeInfoProvider().getDefaultMessageFilter();
            filters.add(filter);
        }
    }

    @Override
    public void readDataFromDataSource(DataSource dataSource) {
        super.readDataFromDataSource(dataSource);
        // After a load with no team chosen, the team built from the response (its id and name) is
        // selected so the team filter shows the server's default.
        if (_teamFilter.isEmpty()) {
            _teamFilter.setSelection(getDataSource().getFakeTeam());
        }
    }

    @Override
    public View createItemView(LayoutInflater inflater) {
        DefaultFieldLayout fieldLayout = new DefaultFieldLayout(this);
        fieldLayout.setLabelAndSmallValueWeights();
        return fieldLayout;
    }

    @Override
    public void fillItemView(View view, final EmployeeInfo listItem) {
        DefaultFieldLayout field = (DefaultFieldLayout) view;
        field.setLabel(listItem.getDisplayableName());
        // For assigned entries from WOEmployeeInfoProvider the count starts at 0 and is only
        // filled in by onHandleResponse.
        field.setValue(String.valueOf(listItem.getCount()));
        field.setArrow(true);
    }

    @Override
    public void onFillUI(DataSource dataSource) {
        super.onFillUI(dataSource);
        // Re-evaluated on every fill because WOEmployeeInfoProvider answers from the work order's
        // current status.
        _canChangePrimary = dataSource.getEmployeeInfoProvider().canChangePrimaryAssignee(getContext());
        // With nobody assigned, the primary row is reset and its listener dropped; otherwise
        // updatePrimaryInfo below overwrites the label and value for the primary entry.
        if (dataSource.getAssignedList().isEmpty()) {
            _primary.setLabel("Unassigned");
            _primary.setValue("");
            _primary.setOnClickListener(null);
        }
        // Secondary rows are rebuilt from scratch on each fill; without this, every rebuild would
        // append duplicates.
        _container.removeAllViews();
        // Shown only when more than one person is assigned, for example a primary plus one
        // secondary gives size 2 and the label appears.
        _secondaryLabel.setVisibility(dataSource.getAssignedList().size() > 1 ? View.VISIBLE : View.GONE);

        for (final EmployeeInfo assignee : dataSource.getAssignedList()) {
            if (assignee.isPrimary()) {
                updatePrimaryInfo(assignee);
            } else {
                DefaultFieldLayout field = new DefaultFieldLayout(this);
                field.setLabelAndSmallValueWeights();
                field.setLabel(assignee.getDisplayableName());
                field.setValue(String.valueOf(assignee.getCount()));
                SafeClickListener clickListener = new SafeClickListener() {
                    @Override
                    public void handle() {
                        // A secondary's menu offers Make Primary only when primary changes are
                        // allowed; Unassign is always offered.
                        ArrayList<AssigneeActions> actions = new ArrayList<AssigneeActions>();
                        if (_canChangePrimary) {
                            actions.add(AssigneeActions.PROMOTE_SECONDARY);
                        }
                        actions.add(AssigneeActions.UNASSIGN);
                        PickList.show(EditAssignmentActivity.this, assignee.getDisplayableName(), actions, new PickList.OnItemClickListener<AssigneeActions>() {
                            @Override
                            public void onClick(AssigneeActions action) {
                                updateAssignee(assignee, action);
                            }
                        });

                    }
                };
                // Each row's listener captures its own final assignee, so the chosen action
                // applies to that row's employee.
                field.setOnClickListenerAndArrow(clickListener);
                _container.addView(field);
            }
        }

    }

    @Override
    public void fillValidationResults(List<ValidationResult> validationResults) {
        super.fillValidationResults(validationResults);
        _teamFilter.validate(validationResults);
    }

    @Override
    public void onCreateOptionsMenu(MenuBuilder menuBuilder) {
        super.onCreateOptionsMenu(menuBuilder);
        menuBuilder.addSaveMenuItem(new ActivityAction<BaseActivity>() {
            @Override
            public void onAction(BaseActivity activity) {
                EmployeeInfoProvider provider = getDataSource().getEmployeeInfoProvider();
                // Saving an empty assignment is refused when the provider forbids it, for example
                // a wizard order with emergency priority; otherwise the provider handles the list
                // and the selected team's server id.
                if (getDataSource().getAssignedList().isEmpty() && !provider.canUnassign(activity.getContext())) {
                    activity.showValidationError(new TerminologyString("You cannot leave this %s unassigned.", TerminologyValues.WORK_ORDER).toString());
                } else {
                    provider.processSelection(activity, getDataSource().getAssignedList(), _teamFilter.getSelection().getServerId());
                }


            }
        });
    }

    @Override
    public void createUI() {
        super.createUI();
        // Inflated without a parent and added as a list header, so primary and secondary rows
        // scroll with the available list; the labels use terminology strings so they follow the
        // configured wording.
        View header = getLayoutInflater().inflate(R.layout.edit_assignment_header, null);
        TextView primaryLabel = (TextView) header.findViewById(R.id.primary_label);
        primaryLabel.setText(new TerminologyString("Primary %s:", TerminologyValues.TECH).toString());
        _primary = (DefaultFieldLayout) header.findViewById(R.id.primary_value);
        _primary.setLabelAndSmallValueWeights();
        _secondaryLabel = (TextView) header.findViewById(R.id.secondary_label);
        _secondaryLabel.setText(new TerminologyString("Secondary %s:", TerminologyValues.TECHS).toString());
        _container = (ViewGroup) header.findViewById(R.id.secondary_container);
        TextView availableLabel = (TextView) header.findViewById(R.id.available_label);
        availableLabel.setText(new TerminologyString("Available %s:", TerminologyValues.TECHS).toString());
        addListHeaderView(header);
    }

    /**
     * Fills the primary row; a click handler offering only UNASSIGN_PRIMARY is attached only when
     * primary changes are allowed.
     */
    private void updatePrimaryInfo(final EmployeeInfo employeeInfo) {
        _primary.setValue(String.valueOf(employeeInfo.getCount()));
        _primary.setLabel(employeeInfo.getDisplayableName());
        if (_canChangePrimary) {
            _primary.setOnClickListenerAndArrow(new SafeClickListener() {
                @Override
                public void handle() {
                    ArrayList<AssigneeActions> actions = new ArrayList<AssigneeActions>();
                    actions.add(AssigneeActions.UNASSIGN_PRIMARY);
                    PickList.show(EditAssignmentActivity.this, employeeInfo.getDisplayableName(), actions, new PickList.OnItemClickListener<AssigneeActions>() {
                        @Override
                        public void onClick(AssigneeActions action) {
                            updateAssignee(employeeInfo, action);
                        }
                    });
                }
            });
        }

    }

    /**
     * Make Primary needs permission, and Make Secondary is offered only when someone is already
     * assigned, so the first assignee cannot become a secondary; if neither applies, the tap does
     * nothing.
     */
    @Override
    public void onClick(final EmployeeInfo listItem) {
        ArrayList<AssigneeActions> actions = new ArrayList<AssigneeActions>();
        if (_canChangePrimary) {
            actions.add(AssigneeActions.MAKE_PRIMARY);
        }
        if (!getDataSource().getAssignedList().isEmpty()) {
            actions.add(AssigneeActions.MAKE_SECONDARY);
        }
        if (!actions.isEmpty()) {
            PickList.show(this, listItem.getDisplayableName(), actions, new PickList.OnItemClickListener<AssigneeActions>() {
                @Override
                public void onClick(AssigneeActions action) {
                    updateAssignee(listItem, action);
                }
            });
        }


    }

    /**
     * Moves the current primary, if any, back to the available records; the break right after
     * remove stops the for-each iterator, which would otherwise be used after the list changed.
     */
    private void removePrimary() {
        for (EmployeeInfo info : getDataSource().getAssignedList()) {
            if (info.isPrimary()) {
                info.setPrimary(false);
                getDataSource().getAssignedList().remove(info);
                getDataSource().getRecords().add(info);
                break;
            }
        }

    }

    private void updateAssignee(EmployeeInfo assignee, AssigneeActions action) {
        switch (action) {
            // Unassigning the primary sends every assignee, secondaries included, back to the
            // records and empties the assigned list.
            case UNASSIGN_PRIMARY: {
                assignee.setPrimary(false);
                getDataSource().getRecords().addAll(this.getDataSource().getAssignedList());
                getDataSource().getAssignedList().clear();
                break;
            }
            // The secondary is already in the assigned list, so only the old primary is moved out
            // and the flag is set.
            case PROMOTE_SECONDARY: {
                removePrimary();
                assignee.setPrimary(true);
                break;
            }
            case UNASSIGN: {
                assignee.setPrimary(false);
                getDataSource().getAssignedList().remove(assignee);
                getDataSource().getRecords().add(assignee);
                break;
            }
            // Moves an available employee into the assigned list as a non-primary.
            case MAKE_SECONDARY: {
                assignee.setPrimary(false);
                getDataSource().getAssignedList().add(assignee);
                getDataSource().getRecords().remove(assignee);
                break;
            }

            // Example: assigned [A(primary), B], pick C as Make Primary; A returns to the records
            // and the assigned list becomes [B, C(primary)].
            case MAKE_PRIMARY: {
                removePrimary();
                assignee.setPrimary(true);
                getDataSource().getAssignedList().add(assignee);
                getDataSource().getRecords().remove(assignee);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown assignee action " + action);
            }
        }
        // Records gained entries appended at the end, so they are re-sorted with the comparator of
        // the current sort choice before the UI is rebuilt.
        Collections.sort(getDataSource().getRecords(), _sorting.getSelectedItem().getComparator());
        rebuildUI();
    }


    /**
     * Holds the in-memory assignment edits together with the loaded available records; it is
     * written to a parcel and rebuilt from one, so edits survive recreation.
     */
    public static class DataSource extends BaseOnlineListDataSource<EmployeeInfo, EmployeeInfoMessage> {
        /**
         * Null until init or the parcel constructor fills it.
         */
        private List<EmployeeInfo> _assignedList = null;
        private final EmployeeInfoProvider _employeeInfoProvider;
        private ServiceTeam _fakeTeam;

        public DataSource(Intent intent) {
            _employeeInfoProvider = IntentHelper.getParcelableExtra(intent, INTENT_PROVIDER_KEY);
        }

        private DataSource(ParcelReader reader) {
            super(reader);
            // Reads the fields in the same order writeToParcel writes them after the base state:
            // assigned list, provider, team.
            _assignedList = reader.readTypedList();
            _employeeInfoProvider = reader.readMibetroParcelable();
            _fakeTeam = reader.readMibetroParcelable();
        }


        public List<EmployeeInfo> getAssignedList() {
            return _assignedList;
        }

        @Override
        public void loadDataImpl(boolean async, DataSourceLoadingContext context) throws Exception {
            ArrayList<MessageFilter> filters = new ArrayList<MessageFilter>();
            // The permanent filter is rebuilt from the in-memory assigned list on every load, so
            // edits made since the last load are included in the request.
            filters.add(new FilterByAssignedEmployeeIds(_assignedList));
            setPermanentFilters(filters);
            super.loadDataImpl(async, context);
        }

        public void init(MibetroContext context) {
            // Only the list is copied; the EmployeeInfo objects are shared with whatever the
            // provider returned, so setPrimary calls here change those objects.
            _assignedList = new ArrayList<EmployeeInfo>(_employeeInfoProvider.getAssigneeList(context));
        }


        @Override
        public EmployeeInfoMessage createMessage() {
            return new EmployeeInfoMessage();
        }

        public EmployeeInfoProvider getEmployeeInfoProvider() {
            return _employeeInfoProvider;
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            super.writeToParcel(writer);
            writer.writeTypedList(_assignedList);
            writer.writeMibetroParcelable(_employeeInfoProvider);
            writer.writeMibetroParcelable(_fakeTeam);
        }

        @Override
        public void onHandleResponse(EmployeeInfoMessage message) {
            super.onHandleResponse(message);
            // Copies counts from the response onto the local assigned entries, matched by server
            // id; local entries missing from the response keep their counts, and response entries
            // not assigned locally are ignored.
            for (EmployeeInfo assignee : message.getAssignedList()) {
                for (EmployeeInfo current : _assignedList) {
                    if (current.getServerId() == assignee.getServerId()) {
                        current.setCount(assignee.getCount());
                        break;
                    }
                }
            }
            // Builds a ServiceTeam only from the response's team id and name;
            // readDataFromDataSource uses it as the default team selection.
            _fakeTeam = new ServiceTeam();
            _fakeTeam.setServerId(message.getTeamId());
            _fakeTeam.setDisplayableName(message.getTeamName());
        }

        public ServiceTeam getFakeTeam() {
            return _fakeTeam;
        }
    }

    /**
     * Two pairs of constants share labels; they are kept separate because updateAssignee treats
     * them differently, for example UNASSIGN_PRIMARY clears everyone while UNASSIGN removes one
     * person.
     */
    public static enum AssigneeActions implements Displayable {
        UNASSIGN_PRIMARY("Unassign"),
        PROMOTE_SECONDARY("Make Primary"),
        UNASSIGN("Unassign"),
        MAKE_SECONDARY("Make Secondary"),
        MAKE_PRIMARY("Make Primary");

        private String name;

        AssigneeActions(String name) {
            this.name = name;
        }

        @Override
        public String getDisplayableName() {
            return name;
        }
    }

    /**
     * Parcelable so it can travel in the intent and inside the DataSource parcel.
     */
    public static interface EmployeeInfoProvider extends MibetroParcelable {
        boolean canChangePrimaryAssignee(MibetroContext context);

        boolean canUnassign(MibetroContext context);

        List<EmployeeInfo> getAssigneeList(MibetroContext context);

        MessageFilter getDefaultMessageFilter();

        /**
         * Receives the final assigned list and the selected team id; both implementations here
         * finish the activity with OK.
         */
        void processSelection(BaseActivity baseActivity, List<EmployeeInfo> selectedEmployees, int teamId);

    }

    public static class EmployeeInfoMessage extends BaseOnlineListMessage<EmployeeInfo> {
        ArrayList<EmployeeInfo> _assignedList = null;
        private int _teamId;
        private String _teamName;

        public EmployeeInfoMessage() {
            super("el");
        }

        public ArrayList<EmployeeInfo> getAssignedList() {
            return _assignedList;
        }

        @Override
        public ArrayList<EmployeeInfo> parseChildren(XmlResponseElement enclosingTagElement) {
            // it is possible that list of available employeeInfo.employees will be empty
            ArrayList<EmployeeInfo> allEmployees = null;
            // Defaults to an empty list, so getAssignedList is not null after parsing even when no
            // assigned child tag is present.
            _assignedList = new ArrayList<EmployeeInfo>();
            // Team id falls back to 0 when the attribute is absent.
            _teamId = enclosingTagElement.getIntAttribute("xt", 0);
            _teamName = enclosingTagElement.getAttributeValue("td");
            for (XmlResponseElement child : enclosingTagElement.getChildren()) {
                String tagName = child.getName();
                if ("al".equals(tagName)) {
                    _assignedList = child.parseList("e", EmployeeInfo.class);
                } else if ("ul".equals(tagName)) {
                    allEmployees = child.parseList("e", EmployeeInfo.class);
                } else {
                    Log.d(TAG, "Unexpected response child tag '" + tagName + "'");
                }
            }
            // The unassigned-employee child tag is required; the assigned-list tag is optional,
            // and its absence leaves the empty list set above.
            if (allEmployees == null) {
                throw new IllegalStateException("Can't find list of unassigned employees in response.");
            }
            return allEmployees;
        }

        public int getTeamId() {
            return _teamId;
        }

        public String getTeamName() {
            return _teamName;
        }
    }

    /**
     * Used while a work order is being created: it reads and writes assignees on the CreateWOData,
     * and Save returns that data to the caller under the "data" extra.
     */
    public static class WizardEmployeeInfoProvider implements EmployeeInfoProvider {
        CreateWOData _data;

        private WizardEmployeeInfoProvider(ParcelReader reader) {
            _data = reader.readMibetroParcelable();
        }


        public WizardEmployeeInfoProvider(CreateWOData data) {
            _data = data;
        }

        @Override
        public MessageFilter getDefaultMessageFilter() {
            // Scopes the default request by the customer's community id.
            return new FilterByParentServerId("xp", _data.getCustomer().getCommunityId());
        }

        @Override
        public void processSelection(BaseActivity baseActivity, List<EmployeeInfo> selectedEmployees, int teamId) {
            _data.setAssignees(selectedEmployees);
            Intent i = new Intent();
            IntentHelper.putExtra(i, "data", _data);
            baseActivity.finishWithOK(i);
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeMibetroParcelable(_data);
        }

        @Override
        public List<EmployeeInfo> getAssigneeList(MibetroContext context) {
            return _data.getAssignees();
        }

        @Override
        public boolean canUnassign(MibetroContext context) {
            // Unassigning everyone is allowed unless the priority is an emergency.
            return !_data.getPriority().isEmergency();
        }

        @Override
        public boolean canChangePrimaryAssignee(MibetroContext context) {
            return true;
        }

    }

    /**
     * Works on a stored work order identified by its StorageId; each check reloads the order
     * through WorkOrderManager, so answers follow its current state.
     */
    public static class WOEmployeeInfoProvider implements EmployeeInfoProvider {
        private static final String TAG = "WOEmployeeInfoProvider";
        private StorageId _woId;

        private WOEmployeeInfoProvider(ParcelReader reader) {
            _woId = (StorageId) reader.readSerializable();
        }


        public WOEmployeeInfoProvider(StorageId woId) {
            _woId = woId;
        }

        @Override
        public MessageFilter getDefaultMessageFilter() {
            return new FilterByWOServerId(_woId);
        }

        @Override
        public void processSelection(BaseActivity baseActivity, List<EmployeeInfo> selectedEmployees, int teamId) {
            // When nothing changed, nothing is stored or sent, but the activity still finishes
            // with OK.
            List<AssignmentDif> updateList = calculateDifference(selectedEmployees, baseActivity.getContext());
            if (updateList.isEmpty()) {
                Log.i(TAG, "Assignment difference is empty");
            } else {
                WorkOrderManager woMgr = baseActivity.getContext().getWorkOrderManager();

                WorkOrder wo = woMgr.getAnyWOByStorageId(_woId);
                // The new secondary status is computed from the selection and set on the order
                // before the order and its employees are updated locally; then the update message
                // carrying the team id and a reassign GPS event are sent.
                WOSecondaryStatus secondaryStatus = woMgr.calculateWOSecondaryStatus(selectedEmployees, wo);
                wo.setCurrentUserSecondaryStatus(secondaryStatus);
                woMgr.updateWO(wo);
                woMgr.updateWoEmployees(wo, updateList);

                baseActivity.getContext().getMessageManager().sendMessage(new WOUpdateEmployeesMessage(wo.getStorageId(), updateList, teamId));
                woMgr.sendGps(GpsReason.REASSIGN_REASON, wo.getStorageId());
            }

            baseActivity.finishWithOK();
        }

        @Override
        public void writeToParcel(ParcelWriter writer) {
            writer.writeSerializable(_woId);
        }

        @Override
        public List<EmployeeInfo> getAssigneeList(MibetroContext context) {
            WorkOrder wo = context.getWorkOrderManager().getAnyWOByStorageId(_woId);
            List<WOEmployee> employees = context.getWorkOrderManager().getWoEmployees(wo);
            ArrayList<EmployeeInfo> result = new ArrayList<EmployeeInfo>();
            for (WOEmployee woEmployee : employees) {
                // The count starts at 0 here; onHandleResponse later replaces it with the server's
                // value.
                EmployeeInfo info = new EmployeeInfo(woEmployee.getServerId(), woEmployee.getDisplayableName(), 0, woEmployee.isPrimary());
                result.add(info);
            }
            return result;
        }

        @Override
        public boolean canUnassign(MibetroContext context) {
            WorkOrder wo = context.getWorkOrderManager().getAnyWOByStorageId(_woId);
            // Unassigning is allowed only for non-emergency orders whose status is New or On Hold.
            return !Priority.isEmergencyId(wo.getPriorityId()) && (wo.getStatus() == WOStatus.STATUS_NEW || wo.getStatus() == WOStatus.STATUS_ONHOLD);
        }

        @Override
        public boolean canChangePrimaryAssignee(MibetroContext context) {
            WorkOrder wo = context.getWorkOrderManager().getAnyWOByStorageId(_woId);
            // Primary changes are blocked while the order is in progress, en route or needs
            // accepting.
            return wo.getStatus() != WOStatus.STATUS_OPEN_INPROGRESS && wo.getStatus() != WOStatus.STATUS_EN_ROUTE &&
                    wo.getStatus() != WOStatus.STATUS_NEED_ACCEPTING;
        }

        /**
         * Compares the selection with the stored assignees, matching through EmployeeInfo.equals.
         * Example: stored [A(primary), B], selected [B(primary), C] gives UPDATE B (now primary),
         * INSERT C, DELETE A. Entries removed from current as they match, so whatever is left
         * becomes a DELETE.
         */
        private List<AssignmentDif> calculateDifference(List<EmployeeInfo> result, MibetroContext context) {
            ArrayList<AssignmentDif> difs = new ArrayList<AssignmentDif>();
            // A fresh list is built on each call, so removing matched entries here touches nothing
            // else.
            List<EmployeeInfo> current = getAssigneeList(context);

            for (EmployeeInfo info : result) {
                int existsIndex = current.indexOf(info);
                if (existsIndex == -1) {
                    difs.add(new AssignmentDif(info, info.isPrimary(), Operation.INSERT));
                } else {
                    EmployeeInfo existing = current.get(existsIndex);
                    current.remove(info);
                    if (existing.isPrimary() != info.isPrimary()) {
                        difs.add(new AssignmentDif(info, info.isPrimary(), Operation.UPDATE));
                    }
                }

            }
            for (EmployeeInfo employee : current) {
                difs.add(new AssignmentDif(employee, false, Operation.DELETE));
            }
            return difs;
        }

    }

    /**
     * Maps the chosen EmployeeInfoSorting to a SortOrderFilter; the reader constructor restores
     * the base mapper state from a parcel.
     */
    public static class SortOrderMapper extends BaseUIFilterWithPredefinedValues.BaseMessageFilterMapper<EmployeeInfoSorting> {
        public SortOrderMapper() {
        }

        private SortOrderMapper(ParcelReader reader) {
            super(reader);
        }


        @Override
        public MessageFilter createMessageFilter(String filterId, EmployeeInfoSorting value) {
            return new SortOrderFilter(value);
        }

        /**
         * Carries one sort choice and writes that enum's field and order attribute values into the
         * XML request; it is parcelled as a serializable enum.
         */
        public static class SortOrderFilter implements MessageFilter {
            private EmployeeInfoSorting _infoSorting;

            public SortOrderFilter(ParcelReader reader) {
                _infoSorting = (EmployeeInfoSorting) reader.readSerializable();
            }

            @Override
            public void writeToParcel(ParcelWriter writer) {
                writer.writeSerializable(_infoSorting);
            }

            public SortOrderFilter(EmployeeInfoSorting infoSorting) {
                _infoSorting = infoSorting;
            }


            @Override
            public void toXml(BaseContext baseContext, XmlRequest msg) {
                msg.attribute("f", _infoSorting.getFieldAttributeValue());
                msg.attribute("o", _infoSorting.getOrderAttributeValue());
            }
        }
    }
}
