/*
 * Keeps the local database copy of work orders and their child rows (employees, items, notes,
 * invoice groups, invoice items and custom fields) and builds display text and status values from
 * it. Most reads go through query builders that filter by the `workOrder_id` column and the
 * soft-delete flag `deleted`. Server responses come in through `parseWoChild`, which finds or
 * creates a child by server ID, then by the local ID in attribute `xc`, then creates a new one,
 * and upserts it. Removals are usually soft: rows are first flagged `deleted`, and only the
 * `remove*` methods physically delete rows that were flagged. Assignee and user status logic reads
 * the WO's current status, so callers must run it before they change that status.
 */
package com.mibetro.wo;

import android.content.Intent;
import android.location.Location;

import com.mibetro.MibetroContext;
import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.chunks.ChunksUploadHelper;
import com.mibetro.common.messages.chunks.KnownMimeType;
import com.mibetro.common.persistence.Dao;
import com.mibetro.common.persistence.DaoRuntimeException;
import com.mibetro.common.persistence.DeleteBuilder;
import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.common.persistence.UpdateBuilder;
import com.mibetro.common.persistence.Where;
import com.mibetro.common.services.jobs.GpsJob;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.data.ActorType;
import com.mibetro.data.Operation;
import com.mibetro.data.SummaryCategory;
import com.mibetro.equipment.Equipment;
import com.mibetro.gps.GpsReason;
import com.mibetro.gps.GpsRequestData;
import com.mibetro.invoice.BaseInvoiceItem;
import com.mibetro.invoice.GenericInvoiceItem;
import com.mibetro.invoice.InvoiceCategory;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.StaticData;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.TaxItem;
import com.mibetro.ui.customfields.CustomFieldUtils;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.EmployeeInfo;
import com.mibetro.wo.update.AssignmentDif;
import com.mibetro.wo.update.WOUpdateMessage;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements all the data layer work with Work Orders.
 */
public class WorkOrderManager {
    /**
     * Returned for fields that have no value; `DESCRIPTION_COMMENTS` also compares against it to
     * detect an empty comment.
     */
    public static final String EMPTY_STRING = "";
    /**
     * Placeholder shown for optional fields such as ETA, equipment and location when they have no
     * value.
     */
    public static final String N_A_STRING = "N/A";

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Gives access to the DB helper, static data, session, message manager and GPS service used
     * throughout.
     */
    private final MibetroContext _context;
    /**
     * Display name used when the current user picks up a WO and is added as its primary assignee.
     */
    private final String _username;
    /**
     * Current user's server ID; it is compared with employee server IDs to find the user among a
     * WO's assignees.
     */
    private final int _userId;

    public WorkOrderManager(MibetroContext context, int userId, String username) {
        _context = context;
        _userId = userId;
        _username = username;
    }

    // Calculates status of primary assignee basing on WO status
    private static WOSecondaryStatus calculatePrimaryAssigneeStatus(WorkOrder wo) {
        // When the WO status is one of the secondary statuses, the primary assignee gets the
        // secondary status with the same numeric ID; any other WO status gives NOT_WORKING.
        return wo.isSecondaryStatus() ? WOSecondaryStatus.getByStatusId(wo.getStatus().getStatusId()) : WOSecondaryStatus.NOT_WORKING;
    }

    /**
     * Every child query built here is scoped to the given WO and excludes soft-deleted rows;
     * callers add more conditions with `andWhere()`.
     */
    private <T,ID> QueryBuilder<T,ID> createNonDeletedWoChildrenQueryBuilder(WorkOrder wo, Class<T> daoClass) {
        final QueryBuilder<T, ID> qb = getContext().getDBHelper().queryBuilder(daoClass);
        final Where where = qb.where();
        where.eq("workOrder_id", wo);
        where.and().eq("deleted", false);
        return qb;
    }


    private static WOEmployee createPrimaryAssignee(int userId, String username, WorkOrder wo) {
        // The new primary row's status follows the WO status through
        // `calculatePrimaryAssigneeStatus`, so it matches what `updateWoEmployees` gives a new
        // primary.
        return WOEmployee.createPrimary(userId, username, calculatePrimaryAssigneeStatus(wo));
    }

    private <T extends ConcurrencyObject> void deleteSingleObject(T daoObject, Class<T> type) {
        // Null is rejected up front so it fails with a clear message instead of inside the DAO.
        if (daoObject == null) {
            throw new IllegalArgumentException("daoObject is null");
        }

        final int result = getContext().getDBHelper().getDaoWrapper(type).delete(daoObject);
        // Exactly one row must be affected; 0 (row missing) or more than 1 becomes a
        // `DaoRuntimeException` naming the type and the count.
        if (result!= 1) {
            throw new DaoRuntimeException("Failure deleting '" + type.getSimpleName() + "' : " + result);
        }
    }

    private List<InvoiceItem> getAllInvoiceItemsRaw(WorkOrder wo) {
        // Returns items in any group and items in no group, unlike `getInvoiceItems(wo, 0)`, which
        // filters by group.
        return createNonDeletedWoChildrenQueryBuilder(wo, InvoiceItem.class).query();
    }

    public static List<Class<? extends WOChild>> getAllKnownWoChildClasses() {
        // The order is fixed here and the list is newly built on each call, so a caller may change
        // it freely.
        final ArrayList<Class<? extends WOChild>> result = new ArrayList<Class<? extends WOChild>>();
        result.add(WOEmployee.class);
        result.add(WOItem.class);
        result.add(WONote.class);
        result.add(InvoiceGroupItem.class);
        result.add(InvoiceItem.class);
        result.add(WorkOrderCustomField.class);
        result.add(SiteCustomField.class);
        result.add(InvoiceCustomField.class);

        return result;
    }

    private <T> List<T> getAllNonDeletedWoChildren(WorkOrder wo, Class<T> daoClass) {
        // An empty result is only logged at debug level and returned as an empty list, never null.
        final List<T> children = createNonDeletedWoChildrenQueryBuilder(wo, daoClass).query();

        if (children.size() == 0) {
            Log.d(TAG + " getWoEmployees", "There are no " + daoClass.getSimpleName() + " in DB for " + wo);
        }

        return children;
    }

    private <T extends ConcurrencyObject> T getConcurrencyObjectById(int id, boolean localId, Class<T> type) {
        // `localId` is the DB primary key and `serverId` is the ID the server assigned; the flag
        // chooses which column to match.
        final String idField = localId ? "localId" : "serverId";
        final List<T> objects = getContext().getDBHelper().getDaoWrapper(type).queryForEq(idField, id);
        T result = null;
        // If several rows match, the first one the DAO returns is used.
        if (objects.size() > 0) {
            result = objects.get(0);
        }
        else {
            Log.d(TAG + " getConcurrencyObjectById",
                    "There is no '" + type.getSimpleName()+ "' " + (localId ? "local" : "server") + " ID = " + id + " in DB");
        }

        return result;
    }

    private <T extends ConcurrencyObject> T getConcurrencyObjectByLocalId(int id, Class<T> type) {
        return getConcurrencyObjectById(id, true, type);
    }

    private <T extends ConcurrencyObject> T getConcurrencyObjectByServerId(int id, Class<T> type) {
        // Employee server IDs are compared with user IDs (see `calculateWOSecondaryStatus`), so
        // one ID can occur on several WOs; an employee lookup needs the WO as well.
        if (WOEmployee.class == type) {
            throw new IllegalArgumentException("Currently you have to provide WO ID to load Employee by server ID. Use getConcurrencyObjectByServerIdAndWO");
        }
        return getConcurrencyObjectById(id, false, type);
    }

    /**
     * Neither this lookup nor the one by ID alone filters on `deleted`, so soft-deleted rows can
     * be returned.
     */
    private <T extends ConcurrencyObject> T getConcurrencyObjectByServerIdAndWO(int id, WorkOrder wo, Class<T> type) {
        final QueryBuilder<T, ?> qb = getContext().getDBHelper().queryBuilder(type);
        final Where where = qb.where();
        where.eq("serverId", id);
        where.and().eq("workOrder_id", wo);

        final T result = qb.queryForFirst();

        if (result == null) {
            Log.d(TAG + " getConcurrencyObjectById",
                    "There is no '" + type.getSimpleName()+ "' server ID = " + id + " in DB");
        }

        return result;
    }

    private <T extends ConcurrencyObject> T getConcurrencyObjectByStorageId(StorageId storageId, Class<T> type) {
        final QueryBuilder<T, ?> qb = getContext().getDBHelper().queryBuilder(type);
        // The storage ID adds its own conditions to the builder, so this method does not know
        // which ID column is matched.
        storageId.addToStatementBuilder(qb);
        final T result = qb.queryForFirst();

        if (result == null) {
            // A missing row is logged as a warning and null is returned; the caller decides what
            // to do with it.
            Log.w(TAG + " getConcurrencyObjectByStorageId",
                    "There is no '" + type.getSimpleName() + "' " + storageId + " in DB");
        }

        return result;
    }

    private MibetroContext getContext() {
        return _context;
    }

    private List<InvoiceItem> getInvoiceItems(WorkOrder wo, int invoiceGroupId) {
        final QueryBuilder<InvoiceItem, ?> qb = createNonDeletedWoChildrenQueryBuilder(wo, InvoiceItem.class);
        // `andWhere()` adds to the WO and not-deleted filter already set. A group ID of 0 selects
        // ungrouped items, as `getExistingInvoiceCategories` uses it.
        final Where<InvoiceItem, ?> where = qb.andWhere();
        where.eq("invoiceGroupId", invoiceGroupId);

        return qb.query();
    }

    /**
     * Returns a new {@link TaxItem} for new invoice for the specified work order
     *
     * @param wo the work order
     */
    private TaxItem getTaxItemForNewInvoice(WorkOrder wo) {
        // With tax switched off in the workflow settings there is no tax item. With a computed tax
        // ID of 0, the static default is used, or null if there is none. With a non-zero ID
        // missing from static data, an item is rebuilt from the WO's own tax name, rate and rate
        // index. Example: ID 7 not in static data gives `createNonLocalItem(wo.getTaxItem(),
        // wo.getTaxRate(), wo.getTaxGroupRateIndex())`.
        final StaticDataManager staticData = getContext().getStaticData();

        if (!staticData.getWorkFlowSettings().isTaxInSystem()) {
            return null;
        }

        TaxItem result;

        int taxId = wo.getTaxItemComputedId();

        if (taxId != 0) {
            result = staticData.getTaxItem(taxId);
        }
        else {
            result = staticData.getDefaultTaxItem();
            if (result == null) {
                return null;
            }
        }

        // Only a non-zero tax ID can reach here with null, because the default branch has already
        // returned on null.
        if (result == null) {
            result = TaxItem.createNonLocalItem(wo.getTaxItem(), wo.getTaxRate(), wo.getTaxGroupRateIndex());
        }

        return result;
    }

    private WOChildInfo getWoChildInfo(XmlResponseElement element) {
        // Maps a response element's tag to the child class, together with the attribute that holds
        // its server ID; any other tag is logged and gives null, so `parseWoChild` skips it.
        final String tag = element.getName();
        if ("e".equals(tag)) {
            // Employee elements carry their server ID in `xe`; every other child type uses the
            // default `id`.
            return new WOChildInfo(WOEmployee.class, "xe");
        }
        else if ("i".equals(tag)) {
            return new WOChildInfo(WOItem.class);
        }
        else if ("n".equals(tag)) {
            return new WOChildInfo(WONote.class);
        }
        else if ("g".equals(tag)) {
            return  new WOChildInfo(InvoiceGroupItem.class);
        }
        else if ("c".equals(tag)) {
            return new WOChildInfo(InvoiceItem.class);
        }
        else if ("cf".equals(tag)) {
            // Custom fields share the tag `cf`; attribute `xa` gives the actor type, which chooses
            // among the work order, site and invoice field classes.
            final int typeId = element.getIntAttribute("xa");
            final ActorType actorType = ActorType.fromInt(typeId);
            switch (actorType) {
                case WORK_ORDER:
                    return new WOChildInfo(WorkOrderCustomField.class);
                case SITE:
                    return new WOChildInfo(SiteCustomField.class);
                case INVOICE:
                    return new WOChildInfo(InvoiceCustomField.class);
                default:
                    Log.i(TAG, "Unknown custom field type " + typeId);
                    // An unhandled actor type leaves the switch and falls through to the generic
                    // unknown-child log and the null return below.
                    break;
            }
        }

        Log.i(TAG, "Unknown WO child type '" + tag + "'");
        return null;
    }

    private <T extends WOChild> T loadOrCreateWoChildByServerId(int serverId, WorkOrder wo, Class<T> type) {
        // A new object is only given its WO and server ID here and is not saved; callers persist
        // it with `createOrUpdate`. `getLocalId() == 0` tells them it is new.
        T result = loadWoChildByServerId(serverId, wo, type);
        if (result == null) {
            result = Tools.newInstance(type);
            result.setWorkOrder(wo);
            result.setServerId(serverId);
        }

        return result;
    }

    private <T extends WOChild> T loadOrCreateWoChildForResponse(int serverId, XmlResponseElement response, WorkOrder wo, Class<T> type) {
        // First try to load by server ID
        T result = loadWoChildByServerId(serverId, wo, type);

        if (result == null) {
            // Otherwise, determine a local ID and try to load by it
            String localIdAttrValue = response.getAttributeValue("xc");
            // The local ID is only tried when `xc` is present and non-empty. This links a server
            // echo to a child created on the device before it had a server ID.
            if (!Tools.isEmpty(localIdAttrValue)) {
                final int localId = response.getIntAttribute("xc");
                // `loadWOChildByLocalId` throws `DaoRuntimeException` rather than returning null
                // when `xc` names a row that is not in the DB.
                result = loadWOChildByLocalId(localId, type);
                Log.d(TAG, "Loading child by local ID " + localId + " child = " + result);
            }
        }

        if (result == null) {
            // Otherwise just create a new object
            Log.d(TAG, "Create child for serverID " + serverId);
            // Last resort: a new unsaved object with only its WO and server ID set; the caller
            // fills the rest from the XML and saves it.
            result = Tools.newInstance(type);
            result.setWorkOrder(wo);
            result.setServerId(serverId);
        }

        return result;
    }

    private <T extends WOChild> T loadWoChildByServerId(int serverId, WorkOrder wo, Class<T> type) {
        final QueryBuilder<T, ?> qb = getContext().getDBHelper().queryBuilder(type);
        final Where where = qb.where();
        where.eq("serverId", serverId);
        where.and().eq("workOrder_id", wo.getLocalId());
        return qb.queryForFirst();
    }

    private <T, ID> QueryBuilder<T, ID> queryBuilder(Class<T> cls) {
        return getContext().getDBHelper().queryBuilder(cls);
    }

    private <T extends WOChild> void saveWOChildrenToDB(List<T> children, Class<T> itemType) {
        // Despite its name, this DAO serves whatever `itemType` is passed, not only employees.
        final Dao<T, Integer> employeeDao = getContext().getDBHelper().getDaoWrapper(itemType);

        for(T wo : children) {
            // Each child is inserted or updated one at a time; a failure stops the loop and leaves
            // earlier children saved.
            employeeDao.createOrUpdate(wo);
        }
    }

    private <T extends ConcurrencyObject> void updateSingleObject(T daoObject, Class<T> type) {
        if (daoObject == null) {
            throw new IllegalArgumentException("daoObject is null");
        }

        // Same one-row rule as `deleteSingleObject`: an update that affects no row, because the
        // object is not stored, throws.
        final int result = getContext().getDBHelper().getDaoWrapper(type).update(daoObject);
        if (result!= 1) {
            throw new DaoRuntimeException("Failure updating '" + type.getSimpleName() + "' : " + result);
        }
    }

    public void addEmployeeForWO(WOEmployee woEmployee, WorkOrder wo) {
        try {
            final Dao<WOEmployee, Integer> employeeDao = getContext().getDBHelper().getDaoWrapper(WOEmployee.class);
            // The WO is attached before the insert so the stored row has the WO foreign key.
            woEmployee.setWorkOrder(wo);
            final int result = employeeDao.create(woEmployee);
            if (result != 1) {
                throw new SQLException("Failure adding WO Employee");
            }
        }
        catch (SQLException e) {
            // The checked `SQLException` is logged and rethrown unchecked, so callers need no
            // throws clause.
            Log.e(TAG, " WO Employees save", e);
            throw new RuntimeException(e);
        }
    }

    public boolean addInvoiceGroupContents(WorkOrder wo, InvoiceGroupItem groupItem, List<GenericInvoiceItem> genericItems) {
        // Each generic price-list entry becomes a new flat-rate invoice item in the given group,
        // saved at once through `createInvoiceItem`.
        for (GenericInvoiceItem item : genericItems) {
            InvoiceItem invoiceItem = new InvoiceItem();
            invoiceItem.setWorkOrder(wo);
            invoiceItem.setInvoiceGroup(groupItem);
            // -1 as the item's and group's server ID marks an item created on the device that the
            // server has not assigned yet.
            invoiceItem.setServerId(-1);
            invoiceItem.setInvoiceGroupServerId(-1);
            invoiceItem.setPriceListId(item.getServerId());
            invoiceItem.setPriceListItemName(item.getDisplayableName());
            // Rate and quantity are rounded to 2 decimals, half up; for example 12.345 becomes
            // 12.35 and 1.004 becomes 1.00.
            invoiceItem.setRate(item.price.setScale(2, RoundingMode.HALF_UP));
            invoiceItem.setQuantity(item.quantity.setScale(2, RoundingMode.HALF_UP));
            invoiceItem.setTaxable(item.isTaxable);
            // A null or empty description falls back to the price-list display name as the item's
            // displayable name.
            if (item.description == null || item.description.length() == 0) {
                invoiceItem.setDisplayableName(item.getDisplayableName());
            } else {
                invoiceItem.setDisplayableName(item.description);
            }
            invoiceItem.setTaxCodeId(item.taxCodeId);
            invoiceItem.setCategoryId(InvoiceCategory.FLAT_RATE.toInt());

            Log.d("INVOICE","Another item created here");
            createInvoiceItem(invoiceItem);
        }
        // The result is always true; a failed insert throws from `createInvoiceItem` instead,
        // leaving items already created in place.
        return true;
    }

    public CoordinatesToWoDistance calcCoordinatesToWoDistance(WorkOrder wo, Location currentLocation) {
        // Three-way result: at or under the threshold is `KnownNear`. At or beyond threshold × 1.5
        // + accuracy × 2 is `KnownFar`. Anything between is `Maybe`. Example: threshold 100 and
        // accuracy 20 give an upper bound of 190, so 80 is near, 150 is maybe and 200 is far.
        final int threshold = _context.getStaticData().getWorkFlowSettings().getDistanceThreshold();
        final double distanceToWO = wo.getDistance(currentLocation);
        if (distanceToWO <= threshold) {
            return CoordinatesToWoDistance.KnownNear;
        } else {
            // A less accurate fix widens the uncertain band, so a poor fix is less likely to be
            // reported as far.
            final float locationAccuracy = currentLocation.getAccuracy();
            final double bound2 = threshold * 1.5 + locationAccuracy * 2;
            if (distanceToWO >= bound2) {
                return CoordinatesToWoDistance.KnownFar;
            } else {
                return CoordinatesToWoDistance.Maybe;
            }
        }
    }

    /**
     * The result comes from the first assignee whose server ID equals the current user's ID. A
     * primary match gives PRIMARY_ASSIGNEE. A secondary match gives the stored employee row's
     * status, or NOT_WORKING when the DB has no such row, as in `saveNewWorkOrder` before
     * assignees are saved. No match gives NOT_ASSIGNED.
     */
    public WOSecondaryStatus calculateWOSecondaryStatus(List<EmployeeInfo> assignees, WorkOrder wo) {
        // Searching the current user as a primary or secondary assignee.
        for (EmployeeInfo info : assignees) {
            if (info.getServerId() == _userId) {
                if (info.isPrimary()) {
                    return WOSecondaryStatus.PRIMARY_ASSIGNEE;
                }
                else {
                    final WOEmployee woEmployee = getWoEmployeeById(info.getServerId(), wo);
                    // If we do not have this employee in the DB default to not working.
                    return woEmployee!= null ? woEmployee.getStatusId() : WOSecondaryStatus.NOT_WORKING;
                }
            }
        }

        return WOSecondaryStatus.NOT_ASSIGNED;
    }

    public boolean canMakeInvoiceable(WorkOrder wo) {
        // All three must hold: invoices are enabled for the session, the WO is not cancelled, and
        // it has someone assigned (see `isWoAssigned`).
        return getContext().getSession().isInvoices() && wo.getStatus() != WOStatus.STATUS_CANCELLED && isWoAssigned(wo);
    }

    /**
     * Marks the WO as deleted or not full when it has got a server error.
     */
    public void clearWoOnServerError(StorageId storageId) {
        // Does nothing when no WO matches the storage ID. Otherwise the choice between
        // soft-deleting and marking not full is saved with a single update.
        final Dao<WorkOrder, Integer> workOrderDao = getContext().getDBHelper().getDaoWrapper(WorkOrder.class);
        WorkOrder wo = getAnyWOByStorageId(storageId);
        if (wo == null) {
            return;
        }

        if (!wo.isCreatedOnServer()) {
            // If WO was not yet created on a server, just delete it.
            wo.setDeleted(true);
            Log.d(TAG, "Mark WO as deleted");
        }
        else if (wo.isCurrentUserNotAsssigned()) {
            // If the current user is not assigned - mark it as deleted
            wo.setDeleted(true);
            Log.d(TAG, "Mark WO as deleted");
        } else {
            // Otherwise mark it as not full
            wo.setNotFull();
            Log.d(TAG, "Mark WO as not full");
        }

        workOrderDao.update(wo);
    }

    public void createEmptyInvoice(WorkOrder wo) {
        // Resets the WO's invoice fields in memory to an empty invoice; nothing is saved here, so
        // the caller must persist the WO.
        wo.setInvoiceable(true);
        wo.setInvoiceDateToNow();

        wo.setDiscountAmount(BigDecimal.ZERO);
        // Discount starts at zero, with tax applied before the discount.
        wo.setDiscountType(true);
        wo.setTaxAfterDiscount(false);

        final TaxItem taxItem = getTaxItemForNewInvoice(wo);
        if (taxItem != null) {
            wo.setTaxItem(taxItem);
        }
        else {
            // With no tax item available (tax off or no default), the WO's tax fields are cleared
            // through `setEmptyTaxItem`.
            wo.setEmptyTaxItem();
        }
        wo.setInvoiceStatusId(InvoiceStatus.State.NotPrepared.toInt());
    }

    public boolean createInvoiceGroupItem(InvoiceGroupItem invoiceGroupItem) {
        try {
            final Dao<InvoiceGroupItem, Integer> dao = getContext().getDBHelper().getDaoWrapper(InvoiceGroupItem.class);
            // `create` must report exactly one inserted row; anything else becomes a
            // `RuntimeException` that drops the SQL cause.
            final int result = dao.create(invoiceGroupItem);
            if (result != 1) {
                throw new SQLException("Failure creating Invoice Group Item");
            }
        } catch (SQLException e) {
            Log.e(TAG, "createInvoiceGroupItem", e);
            throw new RuntimeException("Couldn't Create Invoice Group Item");
        }

        return true;
    }

    /**
     * Saves new invoice item
     */
    public boolean createInvoiceItem(InvoiceItem item) {
        // Inserts without checking for an existing row; a result other than one row throws
        // `DaoRuntimeException`.
        final Dao<InvoiceItem, Integer> dao = getContext().getDBHelper().getDaoWrapper(InvoiceItem.class);
        final int result = dao.create(item);
        if (result != 1) {
            throw new DaoRuntimeException("Failure creating Invoice Item");
        }

        return true;
    }

    /**
     * Creates a new Work Order Note for the given {@link WorkOrder}.
     *
     * @param wo        the WO
     * @param noteText    note contents
     */
    public WONoteMessage createNewTextNoteMessage(WorkOrder wo, String noteText, WONote.NoteType noteType) {
        // Both timestamps take the context's server time, so the note sorts correctly against
        // notes from the server. `getNotes` orders by `lastUpdate`.
        final WONote newNote = new WONote();
        newNote.setNoteText(noteText);
        newNote.setLastUpdate(getContext().currentServerTime());
        newNote.setServerTime(getContext().currentServerTime());
        newNote.setDisplayableName(getContext().getSession().getUserDisplayName());
        newNote.setNoteType(noteType);
        newNote.setMediaType(WONote.MediaType.TEXT);

        // The note must be linked to the WO before it is saved, so the row is stored with its
        // foreign key.
        newNote.setWorkOrder(wo);

        // This method only saves the note locally; the returned message is sent by the caller.
        getContext().getWorkOrderManager().updateWoNote(newNote);

        return new WONoteMessage(Operation.INSERT, newNote);
    }

    @Deprecated
    public void createWoNote(WONote wt, WorkOrder wo) {
        // Inserts without checking the result; `createNewTextNoteMessage` and `updateWoNote` use
        // `createOrUpdate` instead.
        final Dao<WONote, Integer> dao = getContext().getDBHelper().getDaoWrapper(WONote.class);
        wt.setWorkOrder(wo);
        dao.create(wt);
    }

    public void deleteInvoiceCustomField(InvoiceCustomField customField) {
        deleteSingleObject(customField, InvoiceCustomField.class);
    }

    public <T extends WOChild> void deleteWOChildFromDB(T child, Class<T> type) {
        // Physical delete with the result ignored, unlike `deleteSingleObject`, which requires
        // exactly one affected row.
        getContext().getDBHelper().getDaoWrapper(type).delete(child);
    }

    public void deleteWOCustomField(WorkOrderCustomField workOrderCustomField) {
        deleteSingleObject(workOrderCustomField, WorkOrderCustomField.class);
    }

    /**
     * Returns value of the corresponded {@link Field}
     * @param wo the work order
     * @param field the work order field
     */
    public String formatFieldValue(final WorkOrder wo, final Field field) {
        // Produces the display string for one column. Fields that need child rows (items, notes,
        // employees) query the DB on every call, so formatting a list of WOs queries once per WO
        // per such field.
        final StaticDataManager staticData = getContext().getStaticData();

        switch (field) {
            case ACTION_REASON: {
                // An ID of 0 or less means no reason and gives an empty string; a positive ID must
                // exist in static data, because the lookup result is not checked for null.
                final int actionReasonId = wo.getAttentionId();
                return actionReasonId > 0
                        ? staticData.getActionReason(actionReasonId).getDisplayableName()
                        : EMPTY_STRING;
            }
            case APPOINTMENT_TYPE:
                return wo.getAccessType().getDisplayableName();
            case CONTACT:
                return wo.getContactName();
            case CONTACT_NUMBER:
                return wo.getContactNumber();
            case CUSTOMER:
                return wo.getCustomerName();
            case DESCRIPTION:
                return wo.getDescription();
            case DESCRIPTION_CATEGORY: {
                final List<WOItem> woItems = getWoItems(wo);

                // The description fields read only the first non-deleted WO item and return
                // "Unexpected" when the WO has none.
                if (woItems.size() > 0) {
                    return woItems.get(0).getAssetName();
                } else {
                    return "Unexpected";
                }

            }
            case DESCRIPTION_SERVICE: {
                final List<WOItem> woItems = getWoItems(wo);

                if (woItems.size() > 0) {
                    return woItems.get(0).getTaskName();
                } else {
                    return "Unexpected";
                }

            }
            case DESCRIPTION_COMMENTS: {
                final List<WOItem> woItems = getWoItems(wo);

                if (woItems.size() > 0) {
                    final String value = woItems.get(0).getComment();
                    // An empty comment shows as "N/A"; a null comment does not equal the empty
                    // string and is returned as null.
                    return !EMPTY_STRING.equals(value) ? value : "N/A";
                } else {
                    return "Unexpected";
                }

            }
            case DUE_DATE:
                return DateTools.formatDateTimeAMPM(wo.getDueDate(), false);
            case DURATION: {
                final String NONE = "N/A";
                final int duration = wo.getWorkDuration();
                final String value;
                // Durations under an hour are shown in minutes, for example 45 → "45m", and 0 →
                // "N/A". From 60 up, for example 90, the text comes from
                // `DateTools.formatTimePeriod`.
                if (duration < 60) {
                    value = duration == 0 ? NONE : Integer.toString(duration) + "m";
                } else {
                    value = DateTools.formatTimePeriod(duration);
                }
                return value;
            }
            case ETA: {
                final long eta = wo.getEta();
                // An ETA of 0 means none is set.
                return eta != 0 ? DateTools.formatDateTimeAMPM(eta, false) : N_A_STRING;
            }
            case EQUIPMENT: {
                return !Tools.isEmpty(wo.getEquipment()) ? wo.getEquipment() : N_A_STRING;
            }
            case INVOICES: {
                if (!wo.isInvoiceable()) {
                    return "N/A";
                }
                final StringBuilder sb = new StringBuilder()
                        .append("$");
                String totals = wo.getInvoiceTotals();
                return totals != null ? sb.append(totals).toString() : "!Overflow!";
            }
            case LOCATION: {
                final String location = wo.getLocation();
                return !Tools.isEmpty(location) ? location : N_A_STRING;
            }
            case NOTES: {
                final String NONE = "None";
                final int notesCount = getNotesCount(wo);
                // The count comes from `getNotes(wo)`, so completion notes are not counted; for
                // example 3 regular notes show "Notes (3)".
                return notesCount > 0 ? "Notes (" + notesCount + ")" : NONE;
            }
            case NUMBER:
                return wo.getNumber();
            case PRIMARY_ASSIGNEE: {
                final String UNASSIGNED = "Unassigned";
                final WOEmployee woEmployee = getWoPrimaryEmployee(wo);
                return woEmployee != null ? woEmployee.getDisplayableName() : UNASSIGNED;
            }
            case PRIORITY: {
                final StaticData priority = staticData.getPriority(wo.getPriorityId());
                return (priority == null) ? "Unknown" : priority.getDisplayableName();
            }
            case SCHEDULE_DATE: {
                final long startDate = wo.getStartDate();
                String assigned = null;
                if (startDate > 0) {
                    final StringBuilder sb2 = new StringBuilder();
                    // The end is the start plus the appointment duration in minutes, converted to
                    // milliseconds; for example 30 minutes adds 1,800,000 ms. A start of 0 or less
                    // gives an empty string.
                    final long endDate = startDate + 1000 * 60 * wo.getApptDuration();
                    assigned = sb2.append(DateTools.formatTimeInterval(startDate, endDate)).toString();
                }
                return (assigned == null ? EMPTY_STRING : assigned);
            }
            case SECONDARY_ASSIGNEE: {
                return StringTools.joinUiList(getWoSecondaryEmployees(wo),
                        "; ");
            }
            case SECONDARY_STATUS:
                return wo.getSecondaryStatus();
            case SITE:
                return wo.getSite();
            case STATUS:
                // Passes whether anyone is assigned, so the WO can word its status differently for
                // unassigned work.
                return wo.getStatus(isWoAssigned(wo));
            case TYPE: {
                final int subTypeID = wo.getSubtypeID();
                // Subtype 0 means none and shows empty; a non-zero ID missing from static data
                // also shows empty but is logged as an error.
                if (subTypeID == 0) {
                    return EMPTY_STRING;
                }
                final StaticData subtype = staticData.getWoSubType(subTypeID);
                final String subtypeName;
                if (subtype != null) {
                    subtypeName = subtype.getDisplayableName();
                } else {
                    subtypeName = EMPTY_STRING;
                    Log.e(TAG, "No subType for id = " + subTypeID);
                }
                return subtypeName;
            }
            case WORK_DONE: {
                final String NONE = "None";
                // Shows the text of the most recent completion note, because `getNotes` sorts
                // newest first.
                final WONote note = getWorkDoneNote(wo);
                return note != null ? note.getNoteText() : NONE;
            }
            default:
                return "Not implemented yet";
        }
    }

    /**
     * Returns all active {@link WorkOrder}s on the current device
     */
    public List<WorkOrder> getActiveWOs() {
        // Condition: the current user's status is WORKING or EN_ROUTE, or the user is the primary
        // assignee and the WO is open-in-progress or en route. There is no `deleted` filter here.
        final QueryBuilder<WorkOrder, Integer> qb = queryBuilder(WorkOrder.class);
        final Where<WorkOrder, Integer> where = qb.where();
        where.or(where.in("employeeStatus",
                        WOSecondaryStatus.WORKING.getStatusId(), 
                        WOSecondaryStatus.EN_ROUTE.getStatusId()),
                where.and(where.eq("employeeStatus", WOSecondaryStatus.PRIMARY_ASSIGNEE.getStatusId()),
                        where.in("statusId", 
                                WOStatus.STATUS_OPEN_INPROGRESS.getStatusId(),
                                WOStatus.STATUS_EN_ROUTE.getStatusId())));
        return qb.query();
    }

    public WOInvoiceData getAllInvoiceItems(WorkOrder wo) {
        // Bundles every non-deleted invoice item, grouped or not, with the WO's non-deleted
        // groups.
        return new WOInvoiceData(wo, getAllInvoiceItemsRaw(wo), getInvoiceGroupItems(wo));
    }

    public WorkOrder getAnyWOByStorageId(StorageId storageId) {
        final QueryBuilder<WorkOrder, ?> qb = queryBuilder(WorkOrder.class);
        // No filter on deleted or full state; `getFullWOByStorageId` adds those checks.
        storageId.addToStatementBuilder(qb);
        return qb.queryForFirst();
    }

    public WONote getCompletionNote(WorkOrder workOrder) {
        // Notes come newest first, so the first completion note found is the most recent one.
        List<WONote> allNotes = _context.getWorkOrderManager().getNotes(workOrder, false);
        if (allNotes.size() > 0) {
            for (WONote note : allNotes) {
                if (note.getNoteType() == WONote.NoteType.COMPLETION) {
                    Log.d("NOTE FOUND", String.valueOf(note));
                    return note;
                }
            }
        }
        // With no completion note present, a new one is built and returned without being saved;
        // the caller must persist it.
        final WONote wo = new WONote();
        // `lastUpdate` uses the device clock while `serverTime` uses the context's server time.
        wo.setLastUpdate(System.currentTimeMillis());
        wo.setDisplayableName(getContext().getSession().getUserDisplayName());
        wo.setNoteType(WONote.NoteType.COMPLETION);
        wo.setMediaType(WONote.MediaType.TEXT);
        wo.setServerTime(getContext().currentServerTime());
        wo.setWorkOrder(workOrder);
        return wo;
    }

    public int getExistingInvoiceCategories(WorkOrder wo) {
        int result = 0;
        // Only ungrouped items (group ID 0) are inspected; any non-deleted group counts as flat
        // rate on its own.
        List<InvoiceItem> allItems = getInvoiceItems(wo, 0);
        List<InvoiceGroupItem> groupItems = getInvoiceGroupItems(wo);
        // Bit 2: flat rate items found, bit 1: standard items found
        if (groupItems.size() > 0) {
            // Bit value 2 means flat-rate content and bit value 1 means standard content. Example:
            // one group plus one ungrouped standard non-Canadian-tax item gives 2 | 1 = 3.
            result |= 2;
        }
        for (InvoiceItem item : allItems) {
            InvoiceCategory category = InvoiceCategory.fromInt(item.getCategoryId());
            if (category == InvoiceCategory.FLAT_RATE) {
                result |= 2;
            }
            else {
                // A standard item with Canadian tax adds no bit.
                if (!item.isCanadianTax()) {
                    result |= 1;
                }
            }
        }

        return result;
    }

    /**
     * Returns the full WO by it's {@link StorageId}
     */
    public WorkOrder getFullWOByStorageId(StorageId storageId) {
        final WorkOrder wo = getAnyWOByStorageId(storageId);
        // Returns null when the WO is missing, not full, or soft-deleted.
        return (wo != null && wo.isFull() && !wo.isDeleted()? wo : null);
    }

    public InvoiceCustomField getInvoiceCustomFieldByDescriptorId(WorkOrder wo, int descriptorId) {
        return CustomFieldUtils.getInvoiceCustomFieldByDescriptorId(getContext().getDBHelper(), wo, descriptorId);
    }

    public InvoiceGroupItem getInvoiceGroupItemById(int id) {
        try {
            final QueryBuilder<InvoiceGroupItem, ?> qb = getContext().getDBHelper().queryBuilder(InvoiceGroupItem.class);
            // Finds the first non-deleted group with this server ID in any WO; DAO failures are
            // logged and give null.
            final Where where = qb.where();
            where.eq("serverId", id);
            where.and().eq("deleted", false);

            final List<InvoiceGroupItem> groupItems = qb.query();

            if (groupItems.size() > 0) {
                return groupItems.get(0);
            } else {
                Log.d(TAG + " getInvoiceGroupItemById ", "There is no " + id + " in DB");
                return null;
            }
        }
        catch (DaoRuntimeException e) {
            Log.e(TAG, " getInvoiceGroupItemById", e);
            return null;
        }
    }

    public InvoiceGroupItem getInvoiceGroupItemByLocalId(int id) {
        // Excludes soft-deleted groups.
        return getInvoiceGroupItemByLocalId(id, false);
    }

    public List<InvoiceGroupItem> getInvoiceGroupItems(WorkOrder wo) {
        return getAllNonDeletedWoChildren(wo, InvoiceGroupItem.class);
    }

    public InvoiceItem getInvoiceItemById(int id) {
        try {
            final QueryBuilder<InvoiceItem, ?> qb = getContext().getDBHelper().queryBuilder(InvoiceItem.class);
            // Same lookup as for groups, but for invoice items: the first non-deleted item with
            // this server ID in any WO.
            final Where where = qb.where();
            where.eq("serverId", id);
            where.and().eq("deleted", false);

            final List<InvoiceItem> items = qb.query();

            if (items.size() > 0) {
                return items.get(0);
            } else {
                Log.d(TAG + " getInvoiceItemById ", "There is no " + id + " in DB");
                return null;
            }
        }
        catch (DaoRuntimeException e) {
            Log.e(TAG, " getInvoiceItemById", e);
            return null;
        }
    }

    public InvoiceItem getInvoiceItemByLocalId(int id) {
        return getInvoiceItemByLocalId(id, false);
    }

    public int getLastInvoiceSortValue(WorkOrder wo) {
        // Starts at 0, so a WO with no top-level items, or with only non-positive sort values,
        // returns 0.
        int result = 0;
        WOInvoiceData invoiceData = getAllInvoiceItems(wo);
        List<BaseInvoiceItem> items = invoiceData.getTopLevelItems();
        for (BaseInvoiceItem item : items) {
            if (item.getSortValue() > result) {
                result = item.getSortValue();
            }
        }

        return result;
    }

    public List<WONote> getNotes(WorkOrder wo) {
        // Completion notes are excluded.
        return getNotes(wo, true);
    }

    public int getNotesCount(WorkOrder wo) {
        return getNotes(wo).size();
    }

    public WOItem getOldestWoItem(WorkOrder wo) {
        final List<WOItem> items = getAllNonDeletedWoChildren(wo, WOItem.class);
        // Throws `IndexOutOfBoundsException` when the WO has no non-deleted items; a tie on server
        // ID keeps the first one found.
        WOItem result = items.get(0);
        for (WOItem woItem : items) {
            // The item with the lowest server ID
            if (woItem.getServerId() < result.getServerId()) {
                result = woItem; 
            }
        }
        return result;
    }

    /**
     * Similar to the {@link #formatFieldValue(WorkOrder, Field)} but provides pure description string without any values
     */
    public String getSimpleFieldDescription(final Field field, final WorkOrder wo) {
        // The WO argument is not used; the text depends only on the field and static data.
        final StaticDataManager staticData = getContext().getStaticData();
        return field.getFieldUIName(staticData);
    }

    public SiteCustomField getSiteCustomFieldByDescriptorId(WorkOrder wo, int descriptorId) {
        return CustomFieldUtils.getSiteCustomFieldByDescriptorId(getContext().getDBHelper(), wo, descriptorId);
    }


    public WorkOrder getWOById(int id) {
        final QueryBuilder<WorkOrder, ?> qb = getContext().getDBHelper().queryBuilder(WorkOrder.class);
        // Matches only the server ID, so a soft-deleted or not-full WO can be returned; null when
        // nothing matches.
        final Where where = qb.where();
        where.eq("serverId", id);
        return qb.queryForFirst();
    }

    public WorkOrder getWOByLocalId(int localId) {
        // Unlike the storage-ID lookups, a missing local ID throws instead of returning null.
        final WorkOrder result = getContext().getDBHelper().getDaoWrapper(WorkOrder.class).queryForId(localId);

        if (result == null) {
            throw new RuntimeException(new StringBuilder().append("There is no ").append(localId).append(" in DB").toString());
        }
        return result;
    }

    public List<WorkOrder> getWOList(final SummaryCategory filter, final Field sortBy, final int sortDirection) {
        // The work orders are filtered manually further.
        Log.d(TAG, "SORT DIR: " + sortDirection);
        Log.d(TAG, "SORT FIELD: " + sortBy);

        List<WorkOrder> queryResult = new ArrayList<WorkOrder>();

        final Dao<WorkOrder, Integer> dao = getContext().getDBHelper().getDaoWrapper(WorkOrder.class);
        QueryBuilder<WorkOrder, ?> qb = dao.queryBuilder();

        // Sorting happens in SQL and the category filter runs afterwards in memory. `sortDirection
        // == 0` means ascending.
        switch (sortBy) {
            case SCHEDULE_DATE: {
                // WOs with a start date first (or last), then those without it
                final Where where = qb.where();
                where.eq("deleted", false);
                where.and().ne(WorkOrder.getFieldName(sortBy), "0");
                qb.orderBy(WorkOrder.getFieldName(sortBy), sortDirection == 0);

                // This cast works only because the DAO returns an `ArrayList`; any other `List`
                // type would fail here.
                ArrayList<WorkOrder> nonEmptyStartDates = (ArrayList<WorkOrder>) qb.query();

                QueryBuilder<WorkOrder, ?> qb2 = dao.queryBuilder();
                final Where where2 = qb2.where();
                where2.eq("deleted", false);
                where2.and().eq(WorkOrder.getFieldName(sortBy), "0");
                qb2.orderBy(WorkOrder.getFieldName(sortBy), sortDirection == 0);

                ArrayList<WorkOrder> emptyStartDates = (ArrayList<WorkOrder>) qb2.query();

                if (sortDirection == 0) {
                    queryResult.addAll(nonEmptyStartDates);
                    queryResult.addAll(emptyStartDates);
                }
                else {
                    queryResult.addAll(emptyStartDates);
                    queryResult.addAll(nonEmptyStartDates);
                }
            }
            break;
            default: {
                final Where where = qb.where();
                where.eq("deleted", false);
                qb.orderBy(WorkOrder.getFieldName(sortBy), sortDirection == 0);
                // The default branch sorts every non-deleted WO by the mapped column in one query.
                queryResult = qb.query();
            }
            break;
        }

        final ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>();
        for (WorkOrder wo : queryResult) {
            // Only WOs that the summary category accepts are kept; the relative order from the
            // query is preserved.
            if (filter.isValid(wo)) {
                workOrders.add(wo);
            }
        }

        return workOrders;
    }

    public WorkOrderCustomField getWoCustomFieldByDescriptorId(WorkOrder wo, int descriptorId) {
        return CustomFieldUtils.getWoCustomFieldByDescriptorId(getContext().getDBHelper(), wo, descriptorId);
    }

    public WOEmployee getWoEmployeeById(int id, WorkOrder wo) {
        try {
            final QueryBuilder<WOEmployee, ?> qb = getContext().getDBHelper().queryBuilder(WOEmployee.class);
            // Scoped to the WO because employee server IDs repeat across WOs; soft-deleted
            // employees are excluded and DAO errors give null.
            final Where where = qb.where();
            where.eq("serverId", id);
            where.and().eq("workOrder_id", wo);
            where.and().eq("deleted", false);

            final List<WOEmployee> employees = qb.query();

            if (employees.size() > 0) {
                return employees.get(0);
            } else {
                Log.d(TAG + " getWoEmployeeById ", "There is no " + id + " in DB");
                return null;
            }
        }
        catch (DaoRuntimeException e) {
            Log.e(TAG, " getWoEmployeeById", e);
            return null;
        }
    }

    public List<WOEmployee> getWoEmployees(WorkOrder wo) {
        return getAllNonDeletedWoChildren(wo, WOEmployee.class);
    }

    public List<WOItem> getWoItems(WorkOrder wo) {
        return getAllNonDeletedWoChildren(wo, WOItem.class);
    }

    public List<WOItem> getWoItems(StorageId storageId) {
        // If no WO matches the storage ID, the null WO is passed on to the child query.
        return getWoItems(getAnyWOByStorageId(storageId));
    }

    /**
     * Returns {@link WONote} with the given local ID or <code>null</code>
     */
    public WONote getWoNoteByLocalId(int localId) {
        // `queryForId` reads the full row, binary data included, unlike `getNotes`, which skips
        // that column.
        return getContext().getDBHelper().getDaoWrapper(WONote.class).queryForId(localId);
    }

    public WONote getWoNoteByStorageId(StorageId storageId) {
        // Matched by storage ID without a `deleted` filter; a missing note is logged as a warning.
        return getConcurrencyObjectByStorageId(storageId, WONote.class);
    }

    public WOEmployee getWoPrimaryEmployee(WorkOrder wo) {
        // Returns the first non-deleted employee flagged primary, or null; both log lines run for
        // every employee checked.
        for (WOEmployee employee : getWoEmployees(wo)) {
            Log.d("EMPLOYEES", employee.getDisplayableName());
            Log.d("EMPLOYEES", String.valueOf(employee.isPrimary()));
            if (employee.isPrimary()) {
                return employee;
            }
        }
        return null;
    }

    public List<WOEmployee> getWoSecondaryEmployees(WorkOrder wo) {
        final List<WOEmployee> result = new ArrayList<WOEmployee>();
        // Keeps every non-deleted employee not flagged primary, in query order; the list is empty
        // when there are none.
        for (WOEmployee employee : getWoEmployees(wo)) {
            if (!employee.isPrimary()) {
                result.add(employee);
            }
        }

        return result;
    }

    /**
     * Retrieves the most recent Completion note from WO - if any
     */
    public WONote getWorkDoneNote(WorkOrder workOrder) {
        // Notes are newest first, so the first completion note is the most recent; null when there
        // is none.
        final List<WONote> notes = getNotes(workOrder, false);
        if (notes.size() > 0) {
            for (WONote note : notes) {
                if (note.getNoteType() == WONote.NoteType.COMPLETION) {
                    return note;
                }
            }
        }
        return null;
    }

    public boolean insertInvoiceCustomField(InvoiceCustomField customField) {
        try {
            final Dao<InvoiceCustomField, Integer> dao = getContext().getDBHelper().getDaoWrapper(InvoiceCustomField.class);
            // The insert must affect exactly one row; otherwise the failure is logged and rethrown
            // as a `RuntimeException` without its cause.
            final int result = dao.create(customField);
            if (result != 1) {
                throw new SQLException("Failure adding invoice CF");
            }
        } catch (SQLException e) {
            Log.e(TAG, " insertInvoiceCustomField", e);
            throw new RuntimeException("Couldn't Insert invoice CF");
        }

        return true;
    }

    public boolean insertWOCustomField(WorkOrderCustomField customField) {
        try {
            final Dao<WorkOrderCustomField, Integer> woFieldDao = getContext().getDBHelper().getDaoWrapper(WorkOrderCustomField.class);
            // Same insert-and-check pattern as for invoice custom fields.
            final int result = woFieldDao.create(customField);
            if (result != 1) {
                throw new SQLException("Failure adding WOCF");
            }
        } catch (SQLException e) {
            Log.e(TAG, " insertWOCustomField", e);
            throw new RuntimeException("Couldn't Insert Work Order CF");
        }

        return true;
    }

    public boolean isLocatedNearWO(WorkOrder wo, Location location) {
        // A `Maybe` result counts as not near.
        return CoordinatesToWoDistance.KnownNear == calcCoordinatesToWoDistance(wo, location);
    }

    public boolean isWoAssigned(WorkOrder wo) {
        final boolean isAssignedToMe = !wo.isCurrentUserNotAsssigned();
        // True when the current user holds any assignment, or when some non-deleted employee is
        // primary.
        return isAssignedToMe || getWoPrimaryEmployee(wo) != null;
    }

    public <T extends WOChild> T loadWOChildByLocalId(int localId, Class<T> type) {
        // Unlike the query-builder lookups, this one ignores the `deleted` flag and throws when
        // the ID is missing.
        final T result = getContext().getDBHelper().getDaoWrapper(type).queryForId(localId);
        if (result == null) {
            throw new DaoRuntimeException(new StringBuilder().append("There is no ").append(localId).append(" in DB").toString());
        }

        // Refresh the WO
        final WorkOrder wo = result.getWorkOrder();
        final Dao<WorkOrder, Integer> dao = getContext().getDBHelper().getDaoWrapper(WorkOrder.class);
        // The child's WO reference is reloaded from the DB so its fields are current before the
        // caller uses it.
        dao.refresh(wo);

        return result;
    }

    public boolean markInvoiceGroupAsDeleted(InvoiceGroupItem groupItem) {
        try {
            // Mark all the contents as deleted first
            markInvoiceGroupContentsAsDeleted(groupItem);

            final Dao<InvoiceGroupItem, Integer> dao = getContext().getDBHelper().getDaoWrapper(InvoiceGroupItem.class);
            groupItem.setDeleted(true);
            // `update` must affect exactly one row, or the wrapped `SQLException` becomes a
            // `RuntimeException`.
            final int result = dao.update(groupItem);
            if (result != 1) {
                throw new SQLException("Failure deleting Invoice Group Item");
            }
        } catch (SQLException e) {
            Log.e(TAG, "deleteInvoiceGroupItem", e);
            throw new RuntimeException("Couldn't Delete Invoice Group Item");
        }

        return true;
    }

    public boolean markInvoiceGroupContentsAsDeleted(InvoiceGroupItem groupItem) {
        final QueryBuilder<InvoiceItem, ?> qb = getContext().getDBHelper().queryBuilder(InvoiceItem.class);
        final Where where = qb.where();
        where.eq("invoiceGroup_id", groupItem);
        List<InvoiceItem> items = qb.query();
        for (InvoiceItem item : items) {
            markInvoiceItemAsDeleted(item);
        }

        return true;
    }

    public void markInvoiceItemAsDeleted(InvoiceItem item) {
        // Soft delete only; the row stays until `removeInvoiceItem` or
        // `removeInvoiceGroupContents` physically deletes it.
        item.setDeleted(true);
        updateInvoiceItem(item);
    }

    public void parseWoChild(XmlResponseElement woChild, WorkOrder wo, Map<Class<? extends WOChild>, List<Integer>> woChildrenMap) {
        // Tags that do not map to a child class are ignored entirely and are not recorded in the
        // map.
        final WOChildInfo woInfo = getWoChildInfo(woChild);
        if (woInfo == null) {
            return;
        }
        final int woChildId = woChild.getIntAttribute(woInfo.idAttribute);
        // A record state of `d` soft-deletes the matching child of this WO in one update
        // statement, with no load; its ID is not added to the map.
        if ("d".equals(woChild.getAttributeValue("rs"))) {
            final UpdateBuilder updateBuilder = getContext().getDBHelper().updateBuilder(woInfo.childClass);
            updateBuilder.updateColumnValue("deleted", true);
            final Where where = updateBuilder.where();
            where.eq("serverId", woChildId);
            where.and().eq("workOrder_id", wo.getLocalId());
            updateBuilder.update();
        }
        else {
            // Collects the server IDs seen per child class, in the `Map<Class, List<Integer>>`
            // form that `removeOldWoChildren` takes as class plus ID list.
            List<Integer> updatedDetails = woChildrenMap.get(woInfo.childClass);
            if (updatedDetails == null) {
                updatedDetails = new ArrayList<Integer>();
                woChildrenMap.put(woInfo.childClass, updatedDetails);
            }
            updatedDetails.add(woChildId);

            WOChild childObject = loadOrCreateWoChildForResponse(woChildId, woChild, wo, woInfo.childClass);

            // The XML is applied after loading, so locally held fields the response does not set
            // keep their stored values.
            childObject.updateFromXmlResponse(woChild);

            // If this is an invoice item - also update the invoice group from server ID
            if (childObject instanceof InvoiceItem) {
                InvoiceItem item = (InvoiceItem)childObject;
                // A group server ID of 0 means the item is not in a group, so its group link is
                // left as it is.
                if (item.getInvoiceGroupServerId() != 0) {
                    InvoiceGroupItem group = loadOrCreateWoChildByServerId(item.getInvoiceGroupServerId(), wo, InvoiceGroupItem.class);
                    Log.d(TAG, "group = " + group + " for item " + item);
                    // A local ID of 0 means the group was just created in memory; it is stored
                    // first so the item's group reference points at a saved row.
                    if (group.getLocalId() == 0) {
                        Log.d(TAG, "Creating invoice group for server ID " + item.getInvoiceGroupServerId() + " for item " + woChildId);
                        getContext().getDBHelper().getDaoWrapper(InvoiceGroupItem.class).createOrUpdate(group);
                    }
                    item.setInvoiceGroup(group);
                }
            }

            // The unchecked cast is needed because the child class is only known as a wildcard;
            // `createOrUpdate` inserts new children and updates loaded ones.
            getContext().getDBHelper().getDaoWrapper((Class<WOChild>) woInfo.childClass).createOrUpdate(childObject);
        }
    }

    public void pickupWoForAction(WorkOrder wo) {
        // Does nothing if the user or anyone else is already assigned; otherwise the user becomes
        // primary in both the employee table and the WO.
        if (isWoAssigned(wo)) {
            return;
        }
        else {
            // Add an entry to the DB so an immediate UI update will be shown
            WOEmployee woEmployee = createPrimaryAssignee(_userId, _username, wo);
            // The WO's own copy of the user's status is set before the WO is saved, so lists that
            // read `employeeStatus` show the pickup at once.
            wo.setCurrentUserSecondaryStatus(WOSecondaryStatus.PRIMARY_ASSIGNEE);

            addEmployeeForWO(woEmployee, wo);
            updateWO(wo);
        }
    }

    public void removeInvoiceGroupContents(InvoiceGroupItem groupItem) {
        final DeleteBuilder<InvoiceItem, ?> deleteBuilder = getContext().getDBHelper().deleteBuilder(InvoiceItem.class);
        final Where where = deleteBuilder.where();
        where.eq("invoiceGroup_id", groupItem);
        where.and().eq("deleted", true);

        final int deleted = deleteBuilder.delete();
        Log.d(TAG, "Removed " + deleted + " invoice items previously marked as deleted.");
    }

    /**
     * Called when server signals that an invoice group item is actually deleted from the db
     * @param groupItemId server ID of the invoice group item
     */
    public void removeInvoiceGroupWithContents(int groupItemId) {
        // Preconditions: a group with this server ID must exist and already be soft-deleted, or
        // `IllegalStateException` is thrown.
        final Dao<InvoiceGroupItem, Integer> daoInvoiceGroup = getContext().getDBHelper().getDaoWrapper(InvoiceGroupItem.class);
        final InvoiceGroupItem groupItem = getConcurrencyObjectByServerId(groupItemId, InvoiceGroupItem.class);

        if (groupItem == null) {
            throw new IllegalStateException("Attempt to remove invoice group item which doesn't exist.");
        }
        else if (!groupItem.isDeleted()) {
            throw new IllegalStateException("Attempt to remove invoice group item which is not marked as deleted.");
        }

        // Delete contents first
        removeInvoiceGroupContents(groupItem);

        // The group row is deleted after its flagged items; the delete's result count is not
        // checked.
        daoInvoiceGroup.delete(groupItem);
    }

    /**
     * Called when server signals that an invoice item is actually deleted from the db
     * @param itemId server ID of the invoice item
     */
    public void removeInvoiceItem(int itemId) {
        // A missing item gives null, which `deleteSingleObject` rejects with
        // `IllegalArgumentException`.
        InvoiceItem item = getConcurrencyObjectByServerId(itemId, InvoiceItem.class);
        deleteSingleObject(item, InvoiceItem.class);
    }

    public void removeNonMyWorkWOs(Iterable<Integer> ids) {
        Log.d(TAG, "removeNonMyWorkWOs. myWorkList: " + ids);
        // Soft-deletes in one statement every WO the server did not list as the user's work.
        final UpdateBuilder<WorkOrder, Integer> updateBuilder = getContext().getDBHelper().updateBuilder(WorkOrder.class);
        // Mark the WOs which are not in the list as "deleted"
        updateBuilder.updateColumnValue("deleted", true);
        final Where where = updateBuilder.where();
        where.not().in("serverId", ids);
        where.and().ne("serverId", 0); // Also do not mark any work orders without server ID
        where.and().eq("deleted", false); // Only update those which is not marked as deleted.
        where.and().ne("employeeStatus", WOSecondaryStatus.NOT_ASSIGNED.getStatusId()); // Do not delete the unassigned WOs
        updateBuilder.update();
    }

    public void removeOldWoChildren(final WorkOrder wo, Class<? extends WOChild> childClass, List<Integer> woChildrenIds) {
        UpdateBuilder updateBuilder = getContext().getDBHelper().updateBuilder(childClass);
        updateBuilder.updateColumnValue("deleted", true);
        // Every child of the given class on this WO whose server ID is not listed is flagged
        // deleted, including children already flagged; an empty list flags them all.
        final Where where = updateBuilder.where();
        where.not().in("serverId", woChildrenIds);
        where.and().eq("workOrder_id", wo);
        updateBuilder.update();
    }

    /**
     * Saves a new binary note: sends it to the server as well as saves it in the local DB.
     *
     * @param binaryData    the binary data to save
     * @param storageId storage ID of the Work Order
     *  @param contents           the user note message (must not be empty).
     * @param mediaType          type of the note
     * @throws java.io.IOException signals that an I/O exception has occurred.
     */
    public void saveNewBinaryNote(byte[] binaryData, StorageId storageId, String contents, WONote.MediaType mediaType) throws IOException {
        // The empty-content check happens before anything is built or saved.
        if (Tools.isEmpty(contents)) {
            throw new IllegalArgumentException("Note message is empty.");
        }

        final WONote newNote = new WONote();

        // The WO is looked up with no `deleted` or full-state check; if none matches, the note is
        // linked to null.
        WorkOrder wo = getAnyWOByStorageId(storageId);
        newNote.setWorkOrder(wo);

        newNote.setNoteText(contents);
        newNote.setLastUpdate(System.currentTimeMillis());
        newNote.setDisplayableName(getContext().getSession().getUserDisplayName());
        newNote.setNoteType(WONote.NoteType.REGULAR);
        newNote.setMediaType(mediaType);
        newNote.setTruncated(false);
        newNote.setServerTime(getContext().currentServerTime());
        newNote.setBinary(binaryData);

        // The note is saved locally before the upload starts, so it stays on the device even if
        // sending fails.
        saveWOChildToDB(newNote, WONote.class);

        // Build and send the WO Note message together with its binary chunks.
        final WONoteMessage noteMessage = new WONoteMessage(Operation.INSERT, newNote);
        final ChunksUploadHelper chunksHelper = new ChunksUploadHelper(getContext().getMessageManager());
        // The binary data goes with the note message in chunks labelled with the JPEG MIME type
        // and the `_note_` tag.
        chunksHelper.sendMessageWithChunks(noteMessage, binaryData, "_note_", KnownMimeType.JPEG);
    }

    public StorageId saveNewWorkOrder(CreateWOData createWOData) {
        final WorkOrder newWO = new WorkOrder();

        newWO.setPriorityId(createWOData.getPriority().getServerId());
        newWO.setAccessType(createWOData.getAccessType());

        final long appointmentEnd;
        // An appointment start of 0 means there is no appointment, so the due date is counted from
        // the current local time.
        if (createWOData.getAppointmentStart() != 0) {
            newWO.setStartDate(createWOData.getAppointmentStart());
            newWO.setApptDuration(createWOData.getAppointmentWindow());
            appointmentEnd = createWOData.getAppointmentEnd();
        }
        else {
            appointmentEnd = CurrentTimeProvider.currentLocalTime();
        }

        // The due date is the appointment end plus the priority's duration in hours, converted to
        // milliseconds; for example 4 hours adds 14,400,000 ms.
        newWO.setDueDate(appointmentEnd + createWOData.getPriority().getDuration() * 60 * 60 * 1000);

        newWO.setCommunityID(createWOData.getCustomer().getCommunityId());
        newWO.setSite(createWOData.getLocation().getDisplayableName());
        newWO.setTypeId(createWOData.getSubType().getWoType());
        newWO.setSubtypeID(createWOData.getSubType().getServerId());
        newWO.setCustomerID(createWOData.getCustomer().getServerId());
        newWO.setCustomerName(createWOData.getCustomer().getDisplayableName());
        newWO.setStatusId(WOStatus.STATUS_NEW);
        newWO.setContactID(createWOData.getPerson() != null ? createWOData.getPerson().getServerId() : 0);
        newWO.setContactName(createWOData.getPersonName());
        newWO.setContactNumber(createWOData.getContact());

        final List<WOEmployee> assignees = new ArrayList<WOEmployee>();
        // Set all employees
        for (EmployeeInfo emp : createWOData.getAssignees()) {
            // Employee rows are prepared here but saved only after the WO has been stored.
            WOEmployee woEmp = loadOrCreateWoChildByServerId(emp.getServerId(), newWO, WOEmployee.class);
            woEmp.setDisplayableName(emp.getDisplayableName());
            woEmp.setIsPrimary(emp.isPrimary());
            assignees.add(woEmp);
        }

        // Assignees have not been saved yet, so a current user listed as secondary gets
        // NOT_WORKING, by the fallback in `calculateWOSecondaryStatus`.
        newWO.setCurrentUserSecondaryStatus(calculateWOSecondaryStatus(createWOData.getAssignees(), newWO));
        newWO.setInvoiceable(createWOData.isInvoiceable());

        // Set assets (WO item)
        WOItem woItem = new WOItem();
        woItem.setAssetName(createWOData.getCategory().getDisplayableName());
        woItem.setAssetId(createWOData.getCategory().getServerId());
        woItem.setFakeAssets(createWOData.getCategory().isFake());
        woItem.setTaskName(createWOData.getServiceTask().getDisplayableName());
        woItem.setTaskId(createWOData.getServiceTask().getServerId());
        woItem.setComment(createWOData.getDescription());
        woItem.setModelId(createWOData.getCategory().getModelId());

        woItem.setWorkOrder(newWO);

        // The WO description is the item's problem description wrapped in asterisks.
        newWO.setDescription("*" + woItem.getProblemDescription() + "*");

        TaxItem taxItem = createWOData.getLocation().getTaxItemFakeObject();
        // An invoiceable WO gets an empty invoice and then the location's tax item. Otherwise only
        // the tax rate, rate index and computed ID are copied from that tax item.
        if (createWOData.isInvoiceable()) {
            createEmptyInvoice(newWO);
            newWO.setTaxItem(taxItem);
        }
        else {
            newWO.setTaxRate(taxItem.getRate());
            newWO.setTaxGroupRateIndex(taxItem.getRateIndex());
            newWO.setTaxItemComputedId(taxItem.getServerId());
        }
        // Setting the tax code id anyway
        newWO.setTaxCodeId(createWOData.getLocation().getTaxCodeId());

        // Saved twice: the first save assigns the local ID, which the offline number needs; for
        // example local ID -5 gives "Offline #5". The second save stores the number and the full
        // flag.
        saveWorkOrderToDB(newWO);
        newWO.setNumber("Offline #" + Math.abs(newWO.getLocalId()));
        newWO.setFull();
        saveWorkOrderToDB(newWO);
        // Invoice totals are computed after the WO is stored.
        if (newWO.isInvoiceable()) {
            getContext().getInvoiceManager().updateTotals(newWO);
        }

        // Children are saved last so their foreign key refers to the stored WO.
        saveWOChildToDB(woItem, WOItem.class);
        saveWOChildrenToDB(assignees, WOEmployee.class);

        return newWO.getStorageId();
    }

    public <T extends WOChild> void saveWOChildToDB(T wo, Class<T> daoClass) {
        final Dao<T, Integer> dao = getContext().getDBHelper().getDaoWrapper(daoClass);
        // Insert or update decided by the DAO; the result count is not checked.
        dao.createOrUpdate(wo);
    }

    public void saveWorkOrderEquipment(StorageId storageId, Equipment equipment) {
        final WorkOrder wo = getFullWOByStorageId(storageId);

        // Nothing is saved or sent when the WO is missing, not full, or deleted.
        if (wo == null) {
            Log.d(TAG, "from woId == " + storageId.getId() + " ; getWo is null");
            return;
        }

        // Null equipment clears the link: ID 0 and an empty name.
        if (equipment == null) {

            wo.setEquipmentId(0);
            wo.setEquipment(EMPTY_STRING);

            updateWO(wo);
        }
        else {
            wo.setEquipmentId(equipment.getEquipmentId());
            wo.setEquipment(equipment.getEquipmentName());
            updateWO(wo);
        }

        // The server is told about the equipment change only after the local update succeeds,
        // since `updateWO` throws otherwise.
        WOUpdateMessage message = new WOUpdateMessage(wo.getStorageId(), WOUpdateMessage.UpdateField.EQUIPMENT);
        getContext().getMessageManager().sendMessage(message);
    }

    public void saveWorkOrderToDB(WorkOrder newWO) {
        final Dao<WorkOrder, Integer> dao = getContext().getDBHelper().getDaoWrapper(WorkOrder.class);
        dao.createOrUpdate(newWO);
    }

    public void sendGps(GpsReason reason, StorageId storageId) {
        // Delegates with an empty description and no location, so the GPS service is asked for the
        // location.
        sendGps(new GpsRequestData(reason, "", storageId), null);
    }

    /**
     * Updates the statuses of the assignees of the specified WO on a WO status change
     *
     * @param wo the work order
     */
    public void updateAssigneesStatuses(WorkOrder wo, WOStatus newStatus) {
        // Must run before the WO's status is changed, because `wo.getStatus()` is taken as the old
        // status; an unchanged status does nothing.
        WOStatus oldStatus = wo.getStatus();

        if (newStatus == oldStatus) {
            return;
        }

        if (WorkOrder.isSecondaryStatus(oldStatus)) {
            WOEmployee primaryEmp = getWoPrimaryEmployee(wo);

            if (primaryEmp != null) {
                // On leaving a secondary status, the primary employee row keeps that status as its
                // own secondary status.
                primaryEmp.setStatusId(WOSecondaryStatus.getByStatusId(oldStatus.getStatusId()));
                saveWOChildToDB(primaryEmp, WOEmployee.class);
            }
        }

        final boolean isNewStatusPickedUp = WorkOrder.isPickedUpStatus(newStatus);
        final boolean isOldStatusPickedUp = WorkOrder.isPickedUpStatus(oldStatus);

        // Only on a move from a status that is not picked up to one that is, every secondary
        // employee is reset to NOT_WORKING.
        if (isNewStatusPickedUp && !isOldStatusPickedUp) {
            // Reset the secondary employees from working to not working
            List<WOEmployee> secEmpList = getWoSecondaryEmployees(wo);
            for (WOEmployee emp : secEmpList) {
                emp.setStatusId(WOSecondaryStatus.NOT_WORKING);
            }

            // Save to DB
            saveWOChildrenToDB(secEmpList, WOEmployee.class);

            // Check if me as secondary - my status also updates
            if (wo.isCurrentUserSecondary()) {
                // The WO's copy of the current user's status is reset and saved too, so lists that
                // read it stay consistent with the employee rows.
                wo.setCurrentUserSecondaryStatus(WOSecondaryStatus.NOT_WORKING);
                saveWorkOrderToDB(wo);               
            }
        }
    }

    public void updateAssigneesStatusesSecondary(WorkOrder wo, WOSecondaryStatus newStatus) {
        // Must run before the WO's current-user status is changed; it copies that status (the old
        // one) onto the current user's secondary employee row. Returns early when the statuses are
        // equal.
        WOSecondaryStatus oldStatus = wo.getCurrentUserSecondaryStatus();

        if (oldStatus == newStatus) {
            return;
        }

        List<WOEmployee> secEmpList = getWoSecondaryEmployees(wo);
        for (WOEmployee emp : secEmpList) {
            // Only the first secondary row whose server ID matches the current user is updated;
            // primary rows are not touched.
            if (emp.getServerId() == _userId) {
                emp.setStatusId(oldStatus);

                // Save to DB
                saveWOChildToDB(emp, WOEmployee.class);
                break;
            }
        }
    }

    public void updateInvoiceCustomField(InvoiceCustomField customField) {
        // These `update*` wrappers all require exactly one affected row and throw otherwise (see
        // `updateSingleObject`).
        updateSingleObject(customField, InvoiceCustomField.class);
    }

    public void updateInvoiceGroupItem(InvoiceGroupItem groupItem) {
        updateSingleObject(groupItem, InvoiceGroupItem.class);
    }

    public void updateInvoiceItem(InvoiceItem item) {
        updateSingleObject(item, InvoiceItem.class);
    }

    public void updateWO(WorkOrder wo) {
        updateSingleObject(wo, WorkOrder.class);
    }

    public void updateWOCustomField(WorkOrderCustomField workOrderCustomField) {
        updateSingleObject(workOrderCustomField, WorkOrderCustomField.class);
    }

    /**
     * Update assignees deleting, replacing or inserting the given values
     */
    public void updateWoEmployees(final WorkOrder wo, List<AssignmentDif> difList) {
        // Applies each difference in list order. DELETE removes the employee row for real, scoped
        // to this WO; every other operation upserts by server ID.
        final Dao<WOEmployee, Integer> daoEmpl = getContext().getDBHelper().getDaoWrapper(WOEmployee.class);

        for (AssignmentDif dif : difList) {
            if (dif.getUpdateMode() == Operation.DELETE) {
                DeleteBuilder<WOEmployee, ?> builder = daoEmpl.deleteBuilder();
                final Where where = builder.where();
                where.eq("serverId", dif.getServerId());
                where.and().eq("workOrder_id", wo);
                builder.delete();
            }
            else {
                WOEmployee srvEmployee = loadOrCreateWoChildByServerId(dif.getServerId(), wo, WOEmployee.class);
                // If this is a new employee received from the server - set the secondary status
                if (srvEmployee.getLocalId() == 0) {
                    // Only a newly created employee gets an initial status: primary follows the WO
                    // status, secondary starts as NOT_WORKING; existing rows keep theirs.
                    srvEmployee.setStatusId(dif.isPrimary() ? calculatePrimaryAssigneeStatus(wo) : WOSecondaryStatus.NOT_WORKING);
                }
                srvEmployee.setDisplayableName(dif.getName()); 
                srvEmployee.setIsPrimary(dif.isPrimary());

                daoEmpl.createOrUpdate(srvEmployee);
            }
        }
    }

    public void updateWoItem(WOItem woItem) {
        updateSingleObject(woItem, WOItem.class);
    }

    public void updateWoNote(WONote currentWONote) {
        final Dao<WONote, Integer> dao = getContext().getDBHelper().getDaoWrapper(WONote.class);
        // Insert or update by the DAO, so it serves both new and edited notes; the result is not
        // checked.
        dao.createOrUpdate(currentWONote);
    }

    /**
     * Retrieves {@link InvoiceGroupItem} by it's DB ID
     */
    public InvoiceGroupItem getInvoiceGroupItemByLocalId(int id, boolean includeDeleted) {
        // The first group with this local ID; `includeDeleted` drops the `deleted` filter. DAO
        // errors are logged and give null.
        try {
            final QueryBuilder<InvoiceGroupItem, ?> qb = getContext().getDBHelper().queryBuilder(InvoiceGroupItem.class);
            final Where where = qb.where();
            where.eq("localId", id);

            if (!includeDeleted) {
                where.and().eq("deleted", false);
            }

            final List<InvoiceGroupItem> items = qb.query();

            if (items.size() > 0) {
                return items.get(0);
            } else {
                Log.d(TAG + " getInvoiceGroupItemByLocalId ", "There is no " + id + " in DB");
                return null;
            }
        }
        catch (DaoRuntimeException e) {
            Log.e(TAG, " getInvoiceGroupItemByLocalId", e);
            return null;
        }
    }

    /**
     * Retrieves {@link InvoiceItem} by it's DB ID
     */
    public InvoiceItem getInvoiceItemByLocalId(int id, boolean includeDeleted) {
        // Same lookup as the group variant, for invoice items.
        try {
            final QueryBuilder<InvoiceItem, ?> qb = getContext().getDBHelper().queryBuilder(InvoiceItem.class);
            final Where where = qb.where();
            where.eq("localId", id);

            if (!includeDeleted) {
                where.and().eq("deleted", false);
            }

            final List<InvoiceItem> items = qb.query();

            if (items.size() > 0) {
                return items.get(0);
            } else {
                Log.d(TAG + " getInvoiceItemByLocalId ", "There is no " + id + " in DB");
                return null;
            }
        } catch (DaoRuntimeException e) {
            Log.e(TAG, " getInvoiceItemByLocalId", e);
            return null;
        }
    }
    public List<WONote> getNotes(WorkOrder wo, boolean excludeCompletion)
    {
        final QueryBuilder<WONote, Object> qb = createNonDeletedWoChildrenQueryBuilder(wo, WONote.class);
        if (excludeCompletion) {
            // Excludes completion notes by type when asked; both variants skip soft-deleted notes.
            qb.andWhere().ne("noteType", WONote.NoteType.COMPLETION);
        }
        // The binary column is left out, so returned notes carry no binary data; use
        // `getWoNoteByLocalId` for the full row.
        qb.selectColumns("displayableName", "truncated", "lastUpdate", "mediaType", "noteText",
                "noteType", "serverTime", "truncationPosition", "deleted", "localId",
                "serverId", "workOrder_id"); // Do not select the binary data
        // Newest first by `lastUpdate`; the completion-note lookups rely on this order.
        qb.orderBy("lastUpdate", false);
        return qb.query();
    }

    public void sendGps(GpsReason reason, String description, StorageId storageId) {
        sendGps(new GpsRequestData(reason, description, storageId), null);
    }

    public void sendGps(GpsRequestData data, Location location) {
        // With a location given, the GPS message is sent at once; otherwise the request goes to
        // the GPS service as an intent extra.
        if( location!=null ) {
            GpsJob.sendGpsMessage(getContext(), data, location);
        } else {
            final Intent startIntent = new Intent();
            startIntent.putExtra("INTENT_GPS_REQUEST_DATA", data);
            _context.getGpsService().runSingleTask(startIntent);
        }
    }

    public List<InvoiceItem> getInvoiceItems(WorkOrder wo, InvoiceGroupItem igi) {
        final QueryBuilder<InvoiceItem, ?> qb = createNonDeletedWoChildrenQueryBuilder(wo, InvoiceItem.class);
        // Items are matched by their group foreign key within the WO; soft-deleted items are
        // excluded.
        final Where<InvoiceItem, ?> where = qb.andWhere();
        where.eq("invoiceGroup_id", igi);
        return qb.query();
    }

    /**
     * Pairs a child class with the XML attribute holding its server ID; `parseWoChild` reads the
     * ID through `idAttribute`.
     */
    public static class WOChildInfo {
        public final Class<? extends WOChild> childClass;
        public final String idAttribute;

        public WOChildInfo(Class<? extends WOChild> childClass) {
            this(childClass, "id");
        }

        public WOChildInfo(Class<? extends WOChild> childClass, String idAttribute) {
            this.childClass = childClass;
            this.idAttribute = idAttribute;
        }
    }

    /**
     * Result of `calcCoordinatesToWoDistance`: inside the threshold, outside the widened bound, or
     * in between.
     */
    public enum CoordinatesToWoDistance {
        KnownNear, Maybe, KnownFar
    }
}
