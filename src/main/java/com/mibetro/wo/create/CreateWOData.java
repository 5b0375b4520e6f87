/*
 * Holds the state gathered by the work-order creation wizard: customer, location, service category
 * and task, contact details, subtype, access type, priority, appointment times, invoiceable flag
 * and assignees. A new object starts with the current user as the only assignee, marked primary.
 * It can also be pre-filled from an existing work order, in which case it records that order's
 * storage id as its origin. It can be copied field by field, and it can be written to and read
 * back from a parcel. Its getters derive the location context id and the appointment window from
 * the stored values.
 */
package com.mibetro.wo.create;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibetro.MibetroContext;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.serialization.MibetroParcelable;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.staticdata.Priority;
import com.mibetro.staticdata.SubType;
import com.mibetro.wo.WOCustomer;
import com.mibetro.wo.WOCustomerContactPerson;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrder.AccessType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateWOData implements MibetroParcelable, Serializable
{
    /**
     * Public key string for carrying this object in an intent extra; nothing in this class reads
     * it.
     */
    public static final String WO_DATA_INTENT_KEY = "data";
    @Nullable private CustomerLocation _location;
    @Nullable private WOCustomerContactPerson _person;
    /**
     * Kept non-null: new objects start as Unscheduled, and setAccessType replaces null with
     * Unscheduled.
     */
    @NonNull private AccessType _accessType = AccessType.Unscheduled;
    @Nullable private String _contact;
    @Nullable private WOCustomer _customer;
    @Nullable private String _description;
    /**
     * Appointment times in milliseconds, as getAppointmentWindow divides their difference by
     * 60000; both stay 0 until set, including for data copied from a work order.
     */
    private long _appointmentStart;
    private long _appointmentEnd;
    /**
     * Defaults to true for fresh data; the work-order constructor overwrites it with the order's
     * own flag.
     */
    private boolean _invoiceable = true;
    @Nullable private Priority _priority;
    @Nullable private SubType _subType;
    @Nullable private ServiceCategory _category;
    @Nullable private ServiceTask _serviceTask;
    @Nullable private String _personName;
    private boolean _terminateWizardAfterContacts;
    private boolean _hasAddedContact;
    private boolean _searchedByContact;
    /**
     * The constructors seed this list with the current user as primary. getAssignees hands out
     * this same list, and setAssignees replaces it with the caller's list without copying, so
     * changes made outside show up here.
     */
    private List<EmployeeInfo> _assignees = new ArrayList<EmployeeInfo>();
    private boolean _singleLocation;
    private boolean _singleCategory;
    private boolean _singleServiceTask;
    /**
     * Storage id of the work order this data was copied from, or null for fresh data; it is fixed
     * at construction and carried through the parcel and the copy constructor.
     */
    private final @Nullable StorageId _originalWoId;
    private final boolean _isCopiedWo;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method but not the other shifts every later value. The access type comes back
     * from its int id through AccessType.getAccessType.
     */
    private CreateWOData(ParcelReader parcelReader)
    {
        _customer = parcelReader.readMibetroParcelable();
        _searchedByContact = parcelReader.readBool();

        _location = parcelReader.readMibetroParcelable();
        _category = parcelReader.readMibetroParcelable();
        _serviceTask = parcelReader.readMibetroParcelable();
        _description = parcelReader.readString();
        _personName = parcelReader.readString();
        _contact = parcelReader.readString();

        _terminateWizardAfterContacts = parcelReader.readBool();
        _person = parcelReader.readMibetroParcelable();
        _subType = (SubType) parcelReader.readSerializable();

        _accessType = AccessType.getAccessType(parcelReader.readInt());
        _priority = (Priority) parcelReader.readSerializable();

        _appointmentStart = parcelReader.readLong();
        _appointmentEnd = parcelReader.readLong();
        _invoiceable = parcelReader.readBool();
        _hasAddedContact = parcelReader.readBool();
        _assignees = parcelReader.readTypedList();

        _singleLocation = parcelReader.readBool();
        _singleCategory = parcelReader.readBool();
        _singleServiceTask = parcelReader.readBool();
        _originalWoId = (StorageId) parcelReader.readSerializable();
        _isCopiedWo = parcelReader.readBool();
    }

    /**
     * Entry point for pre-filling the wizard from an existing work order; the work happens in the
     * private constructor that takes a WorkOrder.
     */
    public static CreateWOData copyExistingWo(MibetroContext context, WorkOrder wo)
    {
        return new CreateWOData(context, wo);
    }

    /**
     * Shared setup: the current session user becomes the only assignee, marked primary, and
     * _isCopiedWo is true exactly when an origin id is given.
     */
    private CreateWOData(MibetroContext context, @Nullable StorageId originalWoId)
    {
        _assignees.add(EmployeeInfo.createCurrentUserAsPrimaryAssignee(context));
        _originalWoId = originalWoId;
        _isCopiedWo = originalWoId != null;
    }

    /**
     * Fresh data with no origin work order, so isCopiedWo is false and getOriginalWoId returns
     * null.
     */
    public CreateWOData(MibetroContext context)
    {
        this(context, (StorageId)null);
    }

    /**
     * Runs the shared setup with the work order's storage id first, so the result already has the
     * current user as primary assignee and is marked as copied. Category and service task come
     * from the single oldest WO item that the work order manager returns.
     */
    private CreateWOData(MibetroContext context, WorkOrder wo)
    {
        this(context, wo.getStorageId());
        //Fill all the data here
        WOItem woItem = context.getWorkOrderManager().getOldestWoItem(wo);

        int priorityId = wo.getPriorityId();
        if (_assignees.size() == 0 && priorityId == 1)    // correcting priority
            priorityId = 2;

        // The location's context id stays 0 because CustomerLocation(WorkOrder) does not set it,
        // which makes isWoContext true for the copy.
        _customer = new WOCustomer(wo);
        _location = new CustomerLocation(wo);
        _category = new ServiceCategory(woItem);
        _serviceTask = new ServiceTask(woItem, priorityId);

        // Description and the single-choice flags start cleared rather than copied. The contact
        // name and number are taken over, and _hasAddedContact is set to mark that contact as
        // already present.
        _description = "";
        _singleLocation = _singleCategory = _singleServiceTask = false;

        _personName = wo.getContactName();
        _contact = wo.getContactNumber();
        _hasAddedContact = true;

        // The original subtype is kept only if it is suitable for a new work order; otherwise the
        // default subtype from static data is used.
        _subType = context.getStaticData().getWoSubType(wo.getSubtypeID());
        if (!_subType.isSuitableForNewWo())
            _subType = context.getStaticData().getDefaultSubType();

        // Access type goes back to Unscheduled and the appointment times keep their 0 defaults.
        // Priority is looked up with the same priorityId that was passed to ServiceTask, so the
        // two agree.
        _accessType = AccessType.Unscheduled;
        _priority = context.getStaticData().getPriority(priorityId);
        _invoiceable = wo.isInvoiceable();
    }

    /**
     * Field-by-field copy through the source's getters. The assignee list is a new ArrayList, so
     * adding or removing assignees on one object does not affect the other. The EmployeeInfo
     * elements and every other object field are the same instances in both.
     */
    public CreateWOData(CreateWOData data)
    {
        _customer = data.getCustomer();
        _searchedByContact = data.isSearchedByContact();

        _location = data.getLocation();
        _category = data.getCategory();
        _serviceTask = data.getServiceTask();
        _description = data.getDescription();
        _personName = data.getPersonName();
        _contact = data.getContact();

        _terminateWizardAfterContacts = data.isTerminateWizardAfterContacts();
        _person = data.getPerson();
        _subType = data.getSubType();

        _accessType = data.getAccessType();
        _priority = data.getPriority();

        _appointmentStart = data.getAppointmentStart();
        _appointmentEnd = data.getAppointmentEnd();
        _invoiceable = data.isInvoiceable();
        _hasAddedContact = data.isHasAddedContact();

        _assignees = new ArrayList(data.getAssignees());

        _singleLocation = data.isSingleLocation();
        _singleCategory = data.isSingleCategory();
        _singleServiceTask = data.isSingleServiceTask();

        _originalWoId = data.getOriginalWoId();
        _isCopiedWo = data.isCopiedWo();
    }

    public AccessType getAccessType()
    {
        return _accessType;
    }

    public long getAppointmentEnd()
    {
        return _appointmentEnd;
    }

    public long getAppointmentStart()
    {
        return _appointmentStart;
    }

    /**
     * Length of the appointment in whole minutes, truncated toward zero. For example, start 0 and
     * end 5,400,000 ms gives 90, and an 89,999 ms span gives 1. The result is 0 while both times
     * are unset.
     */
    public int getAppointmentWindow()
    {
        final long windowInMSec = _appointmentEnd - _appointmentStart;
        return (int)(windowInMSec / 60000L);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this object's
     * assignees.
     */
    public List<EmployeeInfo> getAssignees()
    {
        return _assignees;
    }

    @Nullable
    public ServiceCategory getCategory()
    {
        return _category;
    }

    @Nullable
    public String getContact()
    {
        return _contact;
    }

    @Nullable
    public WOCustomer getCustomer()
    {
        return _customer;
    }

    @Nullable
    public String getDescription()
    {
        return _description;
    }

    @NonNull
    public CustomerLocation getLocation()
    {
        return _location;
    }

    /**
     * Returns locationId (contextId) to be used for a new WO; for a copied WO in WO context it is the original WO's server id.
     */
    public int getLocationContextId(BaseContext context)
    {
        // For a copied work order whose location has context id 0, the id comes from the original
        // work order, looked up by its storage id. For example, a copy keeps 0 from
        // CustomerLocation(WorkOrder) and so returns the original's server id. A location with
        // context id 42 returns 42 whatever its origin.
        if (isWoContext() && _isCopiedWo)
        {
            final WorkOrder originalWo = context.getWorkOrderManager().getAnyWOByStorageId(_originalWoId);
            return originalWo.getServerId();
        }
        return _location.getContextId();
    }

    public @Nullable StorageId getOriginalWoId()
    {
        return _originalWoId;
    }

    @Nullable
    public WOCustomerContactPerson getPerson()
    {
        return _person;
    }

    @Nullable
    public String getPersonName()
    {
        return _personName;
    }

    /**
     * Returns the first assignee marked primary, or null when none is, for example after
     * setAssignees with a list that has no primary entry.
     */
    public EmployeeInfo getPrimaryAssignee()
    {
        for (EmployeeInfo assignee : _assignees)
            if (assignee.isPrimary())
                return assignee;
        return null;
    }

    @Nullable
    public Priority getPriority()
    {
        return _priority;
    }

    /**
     * Builds a new list of the non-primary assignees in their original order, presized to the
     * whole list; changing it leaves _assignees untouched.
     */
    @NonNull
    public List<EmployeeInfo> getSecondaryAssignees()
    {
        List<EmployeeInfo> result = new ArrayList<EmployeeInfo>(_assignees.size());
        for (EmployeeInfo assignee : _assignees)
            if (!assignee.isPrimary())
                result.add(assignee);
        return result;
    }

    @Nullable
    public ServiceTask getServiceTask()
    {
        return _serviceTask;
    }

    @Nullable
    public SubType getSubType()
    {
        return _subType;
    }

    public boolean isCopiedWo()
    {
        return _isCopiedWo;
    }

    public boolean isHasAddedContact()
    {
        return _hasAddedContact;
    }

    public boolean isInvoiceable()
    {
        return _invoiceable;
    }

    public boolean isSearchedByContact()
    {
        return _searchedByContact;
    }

    public boolean isSingleCategory()
    {
        return _singleCategory;
    }

    public boolean isSingleLocation()
    {
        return _singleLocation;
    }

    public boolean isSingleServiceTask()
    {
        return _singleServiceTask;
    }

    public boolean isTerminateWizardAfterContacts()
    {
        return _terminateWizardAfterContacts;
    }

    /**
     * Is the model for work order creation?
     */
    public boolean isWoContext()
    {
        // A context id of 0 marks work-order context. CustomerLocation objects built from a
        // WorkOrder or with the no-argument constructor keep that default.
        return _location.getContextId() == 0;
    }

    /**
     * Clears the wizard flags and puts the current user back as the sole, primary assignee.
     * Customer, location, category, task, contact and the other choices are kept.
     */
    public void partialReset(MibetroContext context)
    {
        setTerminateWizardAfterContacts(false);
        _singleLocation = _singleCategory = _singleServiceTask = false;
        _assignees.clear();
        _assignees.add(EmployeeInfo.createCurrentUserAsPrimaryAssignee(context));
    }

    public void setAccessType(@Nullable AccessType accessType)
    {
        // Null falls back to Unscheduled so _accessType stays non-null for writeToParcel, which
        // calls getId on it.
        this._accessType = accessType != null ? accessType : AccessType.Unscheduled;
    }

    public void setAppointmentEnd(long appointmentEnd)
    {
        this._appointmentEnd = appointmentEnd;
    }

    public void setAppointmentStart(long appointmentStart)
    {
        this._appointmentStart = appointmentStart;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list change this
     * object.
     */
    public void setAssignees(List<EmployeeInfo> assignees)
    {
        this._assignees = assignees;
    }

    /**
     * The second argument is stored as _singleCategory, so every call also overwrites that flag.
     */
    public void setCategory(ServiceCategory category, boolean fromList)
    {
        this._category = category;
        _singleCategory = fromList;
    }

    public void setContact(@Nullable String contact)
    {
        this._contact = contact;
    }

    public void setCustomer(WOCustomer customer)
    {
        this._customer = customer;
    }

    public void setDescription(String description)
    {
        this._description = description;
    }

    public void setHasAddedContact(boolean hasAddedContact)
    {
        this._hasAddedContact = hasAddedContact;
    }

    public void setInvoiceable(boolean invoiceable)
    {
        this._invoiceable = invoiceable;
    }

    public void setLocation(CustomerLocation location, boolean fromList)
    {
        // Same pattern as setCategory: fromList overwrites _singleLocation on every call.
        this._location = location;
        _singleLocation = fromList;
    }

    public void setPerson(@Nullable WOCustomerContactPerson person)
    {
        // A non-null person also overwrites the person name with its displayable name. Passing
        // null clears the person but keeps whatever name was set.
        this._person = person;
        if (person != null)
            setPersonName(person.getDisplayableName());
    }

    public void setPersonName(@Nullable String personName)
    {
        this._personName = personName;
    }

    public void setPriority(Priority priority)
    {
        this._priority = priority;
    }

    public void setSearchedByContact(boolean searchedByContact)
    {
        this._searchedByContact = searchedByContact;
    }

    public void setServiceTask(ServiceTask serviceTask, boolean fromList)
    {
        // Same pattern as setCategory: fromList overwrites _singleServiceTask on every call.
        this._serviceTask = serviceTask;
        _singleServiceTask = fromList;
    }

    public void setSubType(@Nullable SubType subType)
    {
        this._subType = subType;
    }

    public void setTerminateWizardAfterContacts(boolean terminateWizardAfterContacts)
    {
        this._terminateWizardAfterContacts = terminateWizardAfterContacts;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter)
    {
        // The order here is the contract with the ParcelReader constructor. Access type goes out
        // as its id; subtype, priority and the original id go out as Serializable, and the
        // assignees as a typed list.
        parcelWriter.writeMibetroParcelable(_customer);
        parcelWriter.writeBool(_searchedByContact);

        parcelWriter.writeMibetroParcelable(_location);
        parcelWriter.writeMibetroParcelable(_category);
        parcelWriter.writeMibetroParcelable(_serviceTask);
        parcelWriter.writeString(_description);
        parcelWriter.writeString(_personName);
        parcelWriter.writeString(_contact);

        parcelWriter.writeBool(_terminateWizardAfterContacts);
        parcelWriter.writeMibetroParcelable(_person);
        parcelWriter.writeSerializable(_subType);

        parcelWriter.writeInt(_accessType.getId());
        parcelWriter.writeSerializable(_priority);

        parcelWriter.writeLong(_appointmentStart);
        parcelWriter.writeLong(_appointmentEnd);
        parcelWriter.writeBool(_invoiceable);
        parcelWriter.writeBool(_hasAddedContact);
        parcelWriter.writeTypedList(_assignees);

        parcelWriter.writeBool(_singleLocation);
        parcelWriter.writeBool(_singleCategory);
        parcelWriter.writeBool(_singleServiceTask);
        parcelWriter.writeSerializable(_originalWoId);
        parcelWriter.writeBool(_isCopiedWo);
    }
}
