/*
 * Serves lookups over locally stored reference records, each kind in its own table reached through
 * one StaticDataDbHelper built from the context's database helper. Most list queries drop rows
 * flagged removed and sort by displayableName without regard to case. Single lookups go by server
 * id and return null when no row matches, except the rejected reason and user settings, which
 * throw DaoRuntimeException. Observers register per record class. fireStaticDataChanged calls them
 * on a new thread, and StaticDataMessage triggers it after saving a sync response.
 */
package com.mibetro.staticdata;

import com.mibetro.MibetroContext;
import com.mibetro.common.Tools;
import com.mibetro.common.persistence.DaoRuntimeException;
import com.mibetro.common.persistence.QueryBuilder;
import com.mibetro.wo.WOType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StaticDataManager {

	/**
	 * Callback for a change to one record class; it runs on the background thread started by
	 * fireStaticDataChanged, not on the caller's thread.
	 */
	public interface StaticDataObserver {
		void onStaticDataChanged(StaticDataManager staticData, Class<? extends StaticData> cls);
	}

	private final StaticDataDbHelper _helper;

	/**
	 * Observer lists per record class, guarded by locking this map itself; a class gets its list
	 * when its first observer registers.
	 */
	private final Map<Class<? extends StaticData>, List<StaticDataObserver>> _observers =
			new HashMap<Class<? extends StaticData>, List<StaticDataObserver>>();

    public StaticDataManager(final MibetroContext context) {
		_helper = new StaticDataDbHelper(context.getDBHelper());
	}

	/**
	 * Adding the same observer twice puts it in the list twice, so it is notified twice per
	 * change.
	 */
	public void addObserver(final StaticDataObserver observer, final Class<? extends StaticData> cls) {
		synchronized (_observers) {
			if (!_observers.containsKey(cls)) {
				_observers.put(cls, new ArrayList<StaticDataObserver>());
			}
			_observers.get(cls).add(observer);
		}
	}

	/**
	 * Does nothing when no observer was ever registered for cls. Otherwise one new thread notifies
	 * the observers in registration order while holding the map lock, so addObserver on another
	 * thread waits until every callback has returned.
	 */
	public void fireStaticDataChanged(final Class<? extends StaticData> cls) {
		final List<StaticDataObserver> observers;
		synchronized (_observers) {
			observers = _observers.get(cls);
		}
		if (observers != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (_observers) {
						for (StaticDataObserver observer : observers) {
							observer.onStaticDataChanged(StaticDataManager.this, cls);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Returns null when no row has this server id.
	 */
	public ActionReason getActionReason(final int id) {
		return _helper.getByServerId(id, ActionReason.class);
	}

	/**
	 * Unlike getActionReasonsToSelect, this keeps non-public reasons and server id 8.
	 */
	public List<ActionReason> getActionReasonsForFilter(final char actionId) {
		return _helper.getQueryBuilder(ActionReason.class)
				.orderByCaseInsensitive("displayableName", true)
				.where().eq("actionId", actionId).and().eq("removed", false).query();
	}

	/**
	 * Narrows getActionReasonsForFilter to public reasons and leaves out server id 8, the same
	 * record getRejectedActionReason loads.
	 */
	public List<ActionReason> getActionReasonsToSelect(final char actionId) {
		return _helper.getQueryBuilder(ActionReason.class)
				.orderByCaseInsensitive("displayableName", true)
				.where().eq("actionId", actionId).and().eq("removed", false)
				.and().eq("isPublic", true).and().ne("serverId", 8).query();
	}

	/**
	 * Generic form of the removed filter and name sort; it goes straight to the class's DAO query
	 * builder.
	 */
	public <T extends StaticData> List<T> getAllNonRemoved(final Class<T> cls) {
		final QueryBuilder<T, Integer> queryBuilder = _helper.getDao(cls).queryBuilder();
		queryBuilder.where().eq("removed", false);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		return queryBuilder.query();
	}

	/**
	 * The in() clause returns categories with requestorId 0 plus the requestor's own; for
	 * requestor 0 it becomes in(0, 0). For example, if requestor 5 owns a category that disallows
	 * free text, the result is a one-element immutable list holding just that category, without
	 * the price-group or all entries. Otherwise the optional price-group entry is added, names are
	 * compared after Tools.nvl, and CATEGORY_ALL is put first.
	 */
	public List<FlatRateCategory> getAllowedFlatRateCategories(final int requestorId, final boolean appendPriceGroup) {
		QueryBuilder<FlatRateCategory, Integer> queryBuilder = _helper.getQueryBuilder(FlatRateCategory.class);
		queryBuilder.where().eq("removed", false).and().in("requestorId", 0, requestorId);
		List<FlatRateCategory> cats = queryBuilder.query();

		if (requestorId != 0) {
			// A requestor's own category without free text replaces the whole list
			for (FlatRateCategory cat : cats) {
				if (cat.getRequestorId() == requestorId) {
					if (!cat.isFreeTextAllowed()) {
						return Collections.singletonList(cat);
					}
					// Only the first category owned by the requestor is checked; if it allows free
					// text the full list is kept.
					break;
				}
			}
		}
		if (appendPriceGroup) {
			cats.add(FlatRateCategory.CATEGORY_PRICE_GROUPS);
		}
		// Sorting after the price-group entry is added places it by name; CATEGORY_ALL is inserted
		// afterwards so it stays at index 0.
		Collections.sort(cats, new Comparator<FlatRateCategory>() {
			@Override
			public int compare(FlatRateCategory object1, FlatRateCategory object2) {
				return Tools.nvl(object1.getDisplayableName()).compareToIgnoreCase(Tools.nvl(object2.getDisplayableName()));
			}
		});
		cats.add(0, FlatRateCategory.CATEGORY_ALL);

		return cats;
	}

	/**
	 * An id with no stored status leaves currentStatus null, and the next line throws
	 * NullPointerException. If isPreparedOrNotPrepared is false, the result is an empty immutable
	 * list. Otherwise it returns the other non-removed statuses in the Prepared or NotPrepared
	 * state.
	 */
	public List<InvoiceStatus> getAvailableInvoiceStatuses(final int invoiceStatusId) {
		final InvoiceStatus currentStatus = getInvoiceStatus(invoiceStatusId);
		if (!currentStatus.isPreparedOrNotPrepared()) {
			return Collections.emptyList();
		}
		final QueryBuilder<InvoiceStatus, Integer> queryBuilder = _helper.getQueryBuilder(InvoiceStatus.class);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		queryBuilder.where().eq("removed", false).and()
				.ne("serverId", invoiceStatusId).and()
				.in("state", InvoiceStatus.State.Prepared, InvoiceStatus.State.NotPrepared);
		return queryBuilder.query();
	}

	/**
	 * Converts the state with toInt and reads no stored data.
	 */
	public int getBasicInvoiceStatusId(final InvoiceStatus.State invoiceStatus) {
		return invoiceStatus.toInt();
	}

	public ConfigElement getConfigElement(final int id) {
		return _helper.getByServerId(id, ConfigElement.class);
	}

	public List<SubType> getCreateWizardSubTypes() {
		final QueryBuilder<SubType, Integer> queryBuilder = _helper.getQueryBuilder(SubType.class);
		queryBuilder.where().eq("type", WOType.Request.getId()).and().eq("removed", false);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		return queryBuilder.query();
	}

	/**
	 * Takes the first match by name when several request subtypes are flagged default, and returns
	 * null when none is.
	 */
	public SubType getDefaultSubType() {
		final QueryBuilder<SubType, Integer> queryBuilder = _helper.getQueryBuilder(SubType.class);
		queryBuilder.where().eq("type", WOType.Request.getId()).and().eq("removed", false).and().eq("default", true);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		return queryBuilder.queryForFirst();
	}

	/**
	 * No ordering is set, so if several default items exist, the database decides which comes
	 * first; returns null when none exists.
	 */
	public TaxItem getDefaultTaxItem() {
		final QueryBuilder<TaxItem, Integer> queryBuilder = _helper.getQueryBuilder(TaxItem.class);
		queryBuilder.where().eq("isDefault", true).and().eq("removed", false);
		return queryBuilder.queryForFirst();
	}

	/**
	 * Returns null when the element is missing, so callers must check before reading fields.
	 */
	public String[] getDetailsArea(int id) {
		final ConfigElement element = _helper.getByServerId(id, ConfigElement.class);
		return (element == null) ? null : element.getDetailsAreaFields();
	}

	/**
	 * Keyed by server id and includes removed dispositions, unlike the custom-field maps; a row
	 * with the same id as an earlier one overwrites it.
	 */
	public Map<Integer, WoItemDisposition> getDispositionsMap() {
		List<WoItemDisposition> items = _helper.getDao(WoItemDisposition.class).queryForAll();
		Map<Integer, WoItemDisposition> map = new HashMap<Integer, WoItemDisposition>();
		for (WoItemDisposition item : items) {
			map.put(item.getServerId(), item);
		}
		return map;
	}

	public EquipmentAttribute getEquipmentAttribute(final int id) {
		return _helper.getByServerId(id, EquipmentAttribute.class);
	}

	/**
	 * Filters in memory. Arrays.binarySearch is only correct when each attribute's model id array
	 * is sorted ascending. For example, ids {2, 5, 9} with model 5 give index 1, so the attribute
	 * is kept; a negative result drops it.
	 */
	public List<EquipmentAttribute> getEquipmentAttributesByModelId(final int modelID) {
		final List<EquipmentAttribute> allAttributes = getAllNonRemoved(EquipmentAttribute.class);
		final List<EquipmentAttribute> attributes = new ArrayList<EquipmentAttribute>(allAttributes.size());
		for (EquipmentAttribute attribute : allAttributes) {
			if (Arrays.binarySearch(attribute.getModelIds(), modelID) >= 0) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * Returns null for requestor 0 without querying. Otherwise it returns the first category with
	 * that requestor id, and removed ones are not filtered out.
	 */
	public FlatRateCategory getFlatRateCategoryForRequestor(int requestorId) {
		if (requestorId == 0) {
			return null;
		}
		QueryBuilder<FlatRateCategory, Integer> queryBuilder = _helper.getQueryBuilder(FlatRateCategory.class);
		queryBuilder.where().eq("requestorId", requestorId);
		return queryBuilder.queryForFirst();
	}

	public InvoiceClass getInvoiceClass(int invoiceClassId) {
		return _helper.getByServerId(invoiceClassId, InvoiceClass.class);
	}

	/**
	 * An empty keyword returns all non-removed classes; otherwise names are matched as a substring
	 * with LIKE. The keyword goes in as is, so % or _ inside it act as wildcards.
	 */
	public List<InvoiceClass> getInvoiceClassesByKeyword(final String keyword) {
	    final QueryBuilder<InvoiceClass, Integer> queryBuilder = _helper.getQueryBuilder(InvoiceClass.class);
	    queryBuilder.orderByCaseInsensitive("displayableName", true);
	    if (Tools.isEmpty(keyword)) {
	        queryBuilder.where().eq("removed", false);
	    } else {
	        queryBuilder.where().eq("removed", false).and().like("displayableName", "%" + keyword + "%");
        }
	    return queryBuilder.query();
	}

	public InvoiceCustomFieldMetaData getInvoiceCustomFieldById(final int id) {
		return _helper.getByServerId(id, InvoiceCustomFieldMetaData.class);
	}

	public List<InvoiceCustomFieldMetaData> getInvoiceCustomFields() {
		final QueryBuilder<InvoiceCustomFieldMetaData, Integer> queryBuilder =
			_helper.getQueryBuilder(InvoiceCustomFieldMetaData.class);
		// Ordered by the order column, not by name.
		queryBuilder.orderBy("order", true);
		queryBuilder.where().eq("removed", false);
		return queryBuilder.query();
	}

	public InvoiceStatus getInvoiceStatus(final int id) {
		return _helper.getByServerId(id, InvoiceStatus.class);
	}

	public PaymentMethod getPaymentMethod(int id) {
		return _helper.getByServerId(id, PaymentMethod.class);
	}

	/**
	 * With allowCreditCardTypes false, credit-card types are filtered out in memory after the
	 * query, keeping the name order.
	 */
	public List<PaymentMethod> getPaymentMethods(boolean allowCreditCardTypes) {
		QueryBuilder<PaymentMethod, Integer> queryBuilder = _helper.getQueryBuilder(PaymentMethod.class);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		queryBuilder.where().eq("removed", false);
		List<PaymentMethod> methods = queryBuilder.query();
		if (allowCreditCardTypes) {
			return methods;
		}
		List<PaymentMethod> resultList = new ArrayList<PaymentMethod>(methods.size());
		for (PaymentMethod method : methods) {
			if (!method.isCreditCardType()) {
				resultList.add(method);
			}
		}
		return resultList;
	}

	public Priority getPriority(final int id) {
		return _helper.getByServerId(id, Priority.class);
	}

	/**
	 * Unlike most single lookups, this throws DaoRuntimeException instead of returning null when
	 * server id 8 is absent.
	 */
	public ActionReason getRejectedActionReason() {
		final ActionReason reason = _helper.getByServerId(8, ActionReason.class);
		if (reason == null) {
			throw new DaoRuntimeException("No Rejected Reason Found!");
		}
		return reason;
	}

	public RepairCode getRepairCode(final int id) {
		return _helper.getByServerId(id, RepairCode.class);
	}

	/**
	 * Uses the same children criteria that repairCodeHasChildren counts, with a name sort added.
	 */
	public List<RepairCode> getRepairCodesByParentId(final int parentId) {
		final QueryBuilder<RepairCode, Integer> queryBuilder = createRepairCodeChildrenBuilder(parentId);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		return queryBuilder.query();
	}

	/**
	 * The HashMap keyed by server id does not keep the name order that getAllNonRemoved returns.
	 */
	public Map<Integer, SiteCustomFieldMetaData> getSiteCustomFieldMetaData() {
		final List<SiteCustomFieldMetaData> metaDatas = getAllNonRemoved(SiteCustomFieldMetaData.class);
		final Map<Integer, SiteCustomFieldMetaData> map = new HashMap<Integer, SiteCustomFieldMetaData>();
		for (SiteCustomFieldMetaData metaData : metaDatas) {
			map.put(metaData.getServerId(), metaData);
		}
		return map;
	}

	public TaxCode getTaxCode(int id) {
		return _helper.getByServerId(id, TaxCode.class);
	}

	public TaxItem getTaxItem(int id) {
		return _helper.getByServerId(id, TaxItem.class);
	}

	@Deprecated
	public String getTerm(final TerminologyValues termId) {
		// The term id is used as the primary key; when no row exists, the result falls back to the
		// term's default value.
		final Terminology terminology = _helper.getDao(Terminology.class).queryForId(termId.getTermId());
		return terminology == null ? termId.getDefaultValue() : terminology.getDisplayableName();
	}

	/**
	 * Rows whose server id has no TerminologyValues constant are skipped. Unlike getTerm, missing
	 * terms are left out of the map, not filled with defaults.
	 */
	public Map<TerminologyValues, String> getTerminologyValues() {
		final List<Terminology> terminologies = _helper.getDao(Terminology.class).queryForAll();
		final Map<TerminologyValues, String> map = new HashMap<TerminologyValues, String>();
		for (Terminology terminology : terminologies) {
			if (TerminologyValues.fromInt(terminology.getServerId()) != null) {
				map.put(TerminologyValues.fromInt(terminology.getServerId()), terminology.getDisplayableName());
			}
		}
		return map;
	}

	public UserSettings getUserSettings(int id) {
		UserSettings settings = _helper.getByServerId(id, UserSettings.class);
		if (settings == null) {
			throw new DaoRuntimeException("No settings for " + id);
		}
		return settings;
	}

	public List<TaxCode> getVisibleTaxCodes() {
		final QueryBuilder<TaxCode, Integer> queryBuilder = _helper.getQueryBuilder(TaxCode.class);
		queryBuilder.orderByCaseInsensitive("displayableName", true);
		queryBuilder.where().eq("removed", false);
		return queryBuilder.query();
	}

    public List<TaxItem> getVisibleTaxItems() {
        final QueryBuilder<TaxItem, Integer> queryBuilder = _helper.getQueryBuilder(TaxItem.class);
        queryBuilder.orderByCaseInsensitive("displayableName", true);
        queryBuilder.where().eq("removed", false);
        return queryBuilder.query();
    }

    public Map<Integer, WOCustomFieldMetaData> getWOCustomFieldMetaData() {
		final List<WOCustomFieldMetaData> metaDatas = getAllNonRemoved(WOCustomFieldMetaData.class);
		final Map<Integer, WOCustomFieldMetaData> map = new HashMap<Integer, WOCustomFieldMetaData>();
		for (WOCustomFieldMetaData metaData : metaDatas) {
			map.put(metaData.getServerId(), metaData);
		}
		return map;
	}

	/**
	 * Returned by getWOListDisplayIndex when no config element exists for the id.
	 */
	public static final int CONFIGURATION_INDEX_HIDE = Integer.MIN_VALUE;

	public int getWOListDisplayIndex(final int id) {
		final ConfigElement element = _helper.getByServerId(id, ConfigElement.class);
		return element == null ? CONFIGURATION_INDEX_HIDE : element.getDisplayIndex();
	}

	public WOCustomFieldMetaData getWoCustomField(final int id) {
		return _helper.getByServerId(id, WOCustomFieldMetaData.class);
	}

	public SubType getWoSubType(final int id) {
		return _helper.getByServerId(id, SubType.class);
	}

	public WorkFlowSettings getWorkFlowSettings() {
		// Reads the single row stored under server id 1; returns null when that row is absent.
		return _helper.getByServerId(1, WorkFlowSettings.class);
	}

	public boolean repairCodeHasChildren(final RepairCode repairCode) {
		// True when at least one non-removed child exists; counting avoids loading the children.
		return createRepairCodeChildrenBuilder(repairCode.getServerId()).queryForCountAll() != 0L;
	}

	/**
	 * Shared children criteria (not removed, matching parentId); callers add the ordering or the
	 * count.
	 */
	private QueryBuilder<RepairCode, Integer> createRepairCodeChildrenBuilder(final int parentId) {
		final QueryBuilder<RepairCode, Integer> queryBuilder = _helper.getQueryBuilder(RepairCode.class);
		queryBuilder.where().eq("removed", false).and().eq("parentId", parentId);
		return queryBuilder;
	}
}
