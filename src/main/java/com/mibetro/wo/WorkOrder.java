/*
 * Stores one work order as an ORMLite row and fills it from a server XML element whose short
 * attribute keys map onto the columns. updateFromXml reads a different subset of attributes for
 * each WOResponseMode. List responses stop after the header fields. Create responses leave status,
 * attention, equipment and most invoice columns at their local values. Invoice-only attributes are
 * read only when invoiceStatusId, set earlier in the same call, is nonzero. Status helpers turn
 * the stored integer ids into WOStatus and WOSecondaryStatus values for display, and getFieldName
 * maps Field constants to column names.
 */
package com.mibetro.wo;

import android.location.Location;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Displayable;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.common.utils.tools.GpsTools;
import com.mibetro.staticdata.TaxItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * Every DatabaseField member is persisted by ORMLite; updateCommonFromXml and setDeleted, used
 * during XML loading, come from ConcurrencyObject.
 */
@DatabaseTable
public class WorkOrder extends ConcurrencyObject {
    /**
     * Zero means "absent" across this class: requestorId 0 is not a WON work order,
     * invoiceStatusId 0 means no invoice and a zero coordinate means no location.
     */
    public static final int UNASSIGNED_ID = 0;
    /**
     * Matches the Java field name statusId, so it is also the default ORMLite column name returned
     * by getFieldName for STATUS.
     */
    public static final String STATUS_ID_FIELD = "statusId";
    /**
     * Used as the explicit column name of currentUserSecondaryStatus, so the column name differs
     * from the Java field name; getFieldName returns it for SECONDARY_STATUS.
     */
    public static final String EMPLOYEE_STATUS_FIELD = "employeeStatus";

	private final String TAG = getClass().getSimpleName();

    @DatabaseField
    public int statusId;
    @DatabaseField
    public int priorityId;
    @DatabaseField
    public int attentionId;
	@DatabaseField
	public int requestorId;
    @DatabaseField
	public int invoiceClassId;
	/**
	 * Holds a WOSecondaryStatus id describing the current user's role or activity on this order;
	 * loaded from the "xo" attribute in every response mode.
	 */
	@DatabaseField(columnName = WorkOrder.EMPLOYEE_STATUS_FIELD)
	public int currentUserSecondaryStatus;

    @DatabaseField
    public long startDate;
    @DatabaseField
    public long dueDate;
    @DatabaseField
	public long eta;
    @DatabaseField
    public String description;
    /**
     * Nullable column that is filled only from the "acdi" attribute and only in non-list
     * responses; no setter exists.
     */
    @DatabaseField(canBeNull = true)
    private String _appCenterDiscussionId;

    @DatabaseField
    public String customerName;
    @DatabaseField
    public String site;
    @DatabaseField
    public String location;
    @DatabaseField
    public String number;
    @DatabaseField
    public int typeId;
    @DatabaseField
    public String contactName;
    @DatabaseField
    public String contactNumber;
    /**
     * Zero when the "cpf" attribute is empty, otherwise its first character; 'p' enables
     * canCallContact and 'e' enables canEmailContact.
     */
    @DatabaseField
    public char contactNumberType;

    /**
     * Changed only by setFull and setNotFull; updateFromXml never touches it.
     */
    @DatabaseField
    public boolean _full;

    @DatabaseField
    public int apptDuration;

    @DatabaseField
    public int invoiceStatusId;
    @DatabaseField
    public String invoiceDiscountNotes;
    @DatabaseField
	public long invoiceDate;
    @DatabaseField
    public String invoiceTotals;
    @DatabaseField
    public int invoicePaymentStatus;
    /**
     * Stays null until an invoice-bearing response or setDiscountAmount supplies it; a response
     * with an invoice but no "ii" attribute yields ZERO.
     */
    @DatabaseField
    public BigDecimal discountAmount;
	// with percent or price
    @DatabaseField
    public boolean discountType;
	// before or after tax
    @DatabaseField
    public boolean taxAfterDiscount;
    @DatabaseField
    public BigDecimal taxRate;
	@DatabaseField
	public int taxItem;
	@DatabaseField
	public int taxCodeId;
	@DatabaseField
	public int taxGroupRateIndex;
    @DatabaseField
    public int taxItemComputedId;
	@DatabaseField
	public String poNumber;
    @DatabaseField
    public int equipmentId;
    @DatabaseField
    public String equipment;
    /**
     * Latitude and longitude default to 0 when absent in the response, and hasLocation treats a
     * zero in either one as "no location".
     */
    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;
	@DatabaseField
	public boolean verifyLocation;

    /**
     * Indicates will there be Invoice for this work order.
     */
    @DatabaseField
    public boolean invoiceable;

    @DatabaseField
    public int workDuration;
    @DatabaseField
    public int subtypeID;
    @DatabaseField
    public int customerID;
    @DatabaseField
    public int communityID;
    @DatabaseField
    public String countryCode;
    @DatabaseField
    public int contactID;

    /**
     * Set from the numeric "xa" attribute through AccessType.getAccessType, so an unrecognised id
     * is stored as Unknown rather than failing.
     */
    @DatabaseField
    public AccessType accessType;

	/**
	 * Chooses how much of the XML element updateFromXml reads: list entries carry only header
	 * fields, creation results skip server-owned status and invoice data, and details carry
	 * everything.
	 */
	public static enum WOResponseMode {
        WO_DETAILS,
        WO_LIST,
        WO_CREATE
    }

    /**
     * Both coordinates must be nonzero, so a point exactly on the equator or prime meridian counts
     * as absent: latitude 0 with longitude 10 returns false.
     */
    public boolean hasLocation() {
        return this.longitude != 0 && this.latitude != 0;
    }

    /**
     * requestorId defaults to 0 when "xb" is missing and is never read for list responses, so a
     * row loaded only from a list reports false unless earlier data set it.
     */
    public boolean isWonWo() {
        return requestorId != 0;
    }

    public void updateFromXml(XmlResponseElement element, WOResponseMode mode) {
        // Shared fields from the superclass are applied first, then the header attributes that
        // every mode carries.
        updateCommonFromXml(element);

        this.number = element.getAttributeValue("n");
        this.priorityId = element.getIntAttribute("p");
        this.description = element.getAttributeValue("d");
        this.typeId = element.getIntAttribute("t");
        this.location = element.getAttributeValue("l");
        this.customerName = element.getAttributeValue("cs");
        this.site = element.getAttributeValue("ia");
        this.currentUserSecondaryStatus = element.getIntAttribute("xo");
        this.invoiceStatusId = element.getIntAttribute("is");

	    this.dueDate = element.getDateAttribute("dd");
        this.accessType = AccessType.getAccessType(element.getIntAttribute("xa"));
        this.startDate = element.getDateAttribute("sd");
        this.apptDuration = element.getIntAttribute("aw");

	    // Create responses keep the locally set status, attention and invoice class, while other
	    // modes overwrite them; a missing "xcl" becomes 0.
	    if (mode != WOResponseMode.WO_CREATE) {
		    this.statusId = element.getIntAttribute("s");
		    this.attentionId = element.getIntAttribute("xf");
		    this.invoiceClassId = element.getIntAttribute("xcl", 0);
	    }


	    // A list entry ends here, so columns below keep their previously stored values and the
	    // deleted flag is left unchanged.
	    if (mode == WOResponseMode.WO_LIST) {
            return;
        }
	    // Any detail or create response marks the row as present again, undoing an earlier soft
	    // delete.
	    setDeleted(false);

        this.workDuration = element.getIntAttribute("du");
        this.subtypeID = element.getIntAttribute("xu");
        this.customerID = element.getIntAttribute("lid");
        this.communityID = element.getIntAttribute("xp");
        this.requestorId = element.getIntAttribute("xb", 0);

        this.countryCode = element.getAttributeValue("c");
        this.invoiceable = element.getBoolAttribute("i");

	    // hasInvoice reads invoiceStatusId, which was assigned from "is" above, so this check
	    // reflects the current response and depends on that earlier line running first.
	    if (mode != WOResponseMode.WO_CREATE) {
		    if (hasInvoice()) {
			    this.invoiceTotals = element.getAttributeValue("io");
			    this.invoiceDate = element.getDateAttribute("ie");
			    this.discountAmount = element.getDecimalAttribute("ii", BigDecimal.ZERO);
			    this.taxAfterDiscount = element.getBoolAttribute("if");
			    this.discountType = element.getBoolAttribute("iy");
			    this.taxItem = element.getIntAttribute("xz", 0);
		    }

		    // Tools.nvl is applied to the equipment text before storing it; a missing "xq" gives
		    // equipment id 0.
		    this.equipment = Tools.nvl(element.getAttributeValue("q"));
		    this.equipmentId = element.getIntAttribute("xq", 0);
		    this.eta = element.getDateAttribute("de");
		   }

        // Tax data is read for details responses always, and for create responses only when there
        // is no invoice; a create response with invoiceStatusId 3 keeps the local tax rate and
        // rate index.
        if (mode != WOResponseMode.WO_CREATE || !hasInvoice()) {
	        this.taxItemComputedId = element.getIntAttribute("cxz", 0);
	        this.taxRate = element.getDecimalAttribute("it", BigDecimal.ZERO);
	        this.taxGroupRateIndex = element.getIntAttribute("ir");
        }

	    if (mode != WOResponseMode.WO_CREATE){
		    this.taxCodeId = element.getIntAttribute("xx", 0);
	    }

        // Unlike the block above, this runs for create responses too; a missing "ipa" defaults to
        // NotPaid, whose value is 0.
        if (hasInvoice()) {
	        this.poNumber = element.getAttributeValue("ip");
	        this.invoicePaymentStatus = element.getIntAttribute("ipa", PaymentStatus.NotPaid.toInt());
	        this.invoiceDiscountNotes = element.getAttributeValue("idn");
        }

        this.contactName = element.getAttributeValue("cn");
        this.contactNumber = element.getAttributeValue("cp");
        String contactTypeStr = element.getAttributeValue("cpf");
        // Only the first character of "cpf" is kept, so "phone" and "p" both give 'p'; an empty
        // value stores 0, disabling both contact actions.
        this.contactNumberType = Tools.isEmpty(contactTypeStr) ? 0 : contactTypeStr.charAt(0);
        this.contactID = element.getIntAttribute("xct");

        // Missing "g" means no verification, and missing coordinates become 0, which hasLocation
        // reads as no location.
        this.verifyLocation = element.getBoolAttribute("g", false);
        this.longitude = element.getDoubleAttribute("x", 0);
        this.latitude = element.getDoubleAttribute("y", 0);

        this._appCenterDiscussionId = element.getAttributeValue("acdi");
     }

    public int getAttentionId() {
        return attentionId;
    }

    public void setAttentionId(int attentionId) {
        this.attentionId = attentionId;
    }

	/**
	 * A NEW order is shown as "Unassigned" to anyone who is not its assignee; every other case
	 * uses the status's display name.
	 */
	public String getStatus(boolean isCurrentUserAssignee) {
		if (WOStatus.STATUS_NEW == getStatus() && !isCurrentUserAssignee) {
			return "Unassigned";
		}
		return getStatus().getDisplayableName();
	}

	/**
	 * Not-picked-up orders fall back to the primary status shown as if the user were the assignee;
	 * picked-up orders show the user's own secondary activity, logging instead of throwing when
	 * the user is primary, unassigned or has an unmapped id.
	 */
	public String getSecondaryStatus() {
		final WOSecondaryStatus secondaryStatus;
		if (!isPickedUpStatus()) {
			return getStatus(true);
		}
		secondaryStatus = getCurrentUserSecondaryStatus();
		switch (secondaryStatus) {
			case PRIMARY_ASSIGNEE:
			case NOT_ASSIGNED:
				// logged instead of thrown so that the app does not crash
				Log.e("getSecondaryStatus", "Unexpected not a secondary employee."); //NON-NLS
				return "!!!Unexpected: not a secondary employee"; //NON-NLS
			case EN_ROUTE:
			case WORKING:
			case NOT_WORKING:
				return getCurrentUserSecondaryStatus().getDisplayableName();
			// Reached for any WOSecondaryStatus constant not listed above; the raw id is logged to
			// help diagnose unexpected server values.
			default:
				Log.e("getSecondaryStatus", "Unexpected secondaryStatusId = " + currentUserSecondaryStatus); //NON-NLS
				return "<Unknown>"; //NON-NLS
		}
	}

    public WOStatus getStatus() {
        return WOStatus.getByStatusId(statusId);
    }

    public void setStatusId(WOStatus status) {
        this.statusId = status.getStatusId();
    }


    /**
     * Determine if WorkOrder is in active status
     * @param status WOStatus
     * @return true if WorkOrder is in active status
     */
    public static boolean isActiveStatus(WOStatus status) {
        // Active is the picked-up set plus STATUS_NEW.
        return status == WOStatus.STATUS_NEW || status == WOStatus.STATUS_OPEN || status == WOStatus.STATUS_OPEN_PAUSED
		        || status == WOStatus.STATUS_OPEN_INPROGRESS || status == WOStatus.STATUS_EN_ROUTE;
    }

    public boolean isActiveStatus() {
        return isActiveStatus(getStatus());
    }

    /**
     * Same as the active set without STATUS_NEW: an order counts as picked up once it has left NEW
     * for any open or en-route state.
     */
    public static boolean isPickedUpStatus(WOStatus status) {
        return (status == WOStatus.STATUS_OPEN || status == WOStatus.STATUS_OPEN_PAUSED ||
				status == WOStatus.STATUS_OPEN_INPROGRESS || status == WOStatus.STATUS_EN_ROUTE);
    }

	/**
	 * The picked-up set minus plain STATUS_OPEN, covering only paused, in-progress and en-route.
	 */
	public static boolean isSecondaryStatus(WOStatus status) {
        return (status == WOStatus.STATUS_OPEN_PAUSED || status == WOStatus.STATUS_OPEN_INPROGRESS || status == WOStatus.STATUS_EN_ROUTE);
    }

	public boolean isPickedUpStatus() {
        return isPickedUpStatus(getStatus());
    }

    public boolean isSecondaryStatus() {
        return isSecondaryStatus(getStatus());
    }

    public WOSecondaryStatus getCurrentUserSecondaryStatus() {
        return WOSecondaryStatus.getByStatusId(currentUserSecondaryStatus);
    }

    public boolean isCurrentUserSecondary() {
        return WOSecondaryStatus.isSecondaryAssignee(getCurrentUserSecondaryStatus());
    }

    public boolean isCurrentUserPrimary() {
        return getCurrentUserSecondaryStatus() == WOSecondaryStatus.PRIMARY_ASSIGNEE;
    }

    public boolean isCurrentUserNotAsssigned() {
        return getCurrentUserSecondaryStatus() == WOSecondaryStatus.NOT_ASSIGNED;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(int priorityId) {
        this.priorityId = priorityId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getTypeId() {
        return typeId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSite() {
        return site;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getDueDate() {
        return dueDate;
    }

    public Integer getApptDuration() {
        return apptDuration;
    }

    /**
     * Any nonzero invoice status id means an invoice exists; updateFromXml uses this to decide
     * whether invoice attributes are read.
     */
    public boolean hasInvoice() {
        return invoiceStatusId != 0;
    }

    public long getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Stores only the date part of the current local time, dropping the time of day.
     */
    public void setInvoiceDateToNow() {
        setInvoiceDate(DateTools.getDatePart(CurrentTimeProvider.currentLocalTime()));
    }

    public String getInvoicePoNumber() {
        return poNumber;
    }

	/**
	 * Only Paid (2) counts; Pending (1) and NotPaid (0) both return false.
	 */
	public boolean isInvoicePaid() {
		return invoicePaymentStatus == PaymentStatus.Paid.toInt();
	}

	public int getInvoiceStatusId() {
		return invoiceStatusId;
	}

	public int getInvoiceClassId() {
		return invoiceClassId;
	}

	public void setInvoiceClassId(int invoiceClassId) {
		this.invoiceClassId = invoiceClassId;
	}

	public String getInvoiceDiscountNotes() {
		return invoiceDiscountNotes;
	}

	public int getInvoicePaymentStatus() {
		return invoicePaymentStatus;
	}

    /**
     * contactNumber holds either a phone number or an email address, and contactNumberType decides
     * which; an empty number disables both actions.
     */
    public boolean canCallContact() {
	    return !Tools.isEmpty(contactNumber) && contactNumberType == 'p';
    }

    public boolean canEmailContact() {
	    return !Tools.isEmpty(contactNumber) && contactNumberType == 'e';
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public int getContactID() {
        return contactID;
    }

    public void setContactID(int contactID) {
        this.contactID = contactID;
    }

    public boolean isVerifyLocation() {
        return verifyLocation;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Case-insensitive, so "ca" also matches; a null countryCode returns false because the literal
     * is the receiver.
     */
    public boolean isCanadianWo() {
        return "CA".equalsIgnoreCase(countryCode);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getTaxCodeId() {
	    return taxCodeId;
    }

    public void setTaxCodeId(int taxCodeId) {
	    this.taxCodeId = taxCodeId;
    }

	public int getTaxGroupRateIndex() {
        return taxGroupRateIndex;
    }

	public void setTaxGroupRateIndex(int taxGroupRateIndex) {
        this.taxGroupRateIndex = taxGroupRateIndex;
    }

    public String getEquipment() {
        return equipment;
    }

    public int getEquipmentId() {
        return equipmentId;
    }

    public String getInvoiceTotals() {
        return invoiceTotals;
    }

    /**
     * Builds a throwaway Location from the stored coordinates without checking hasLocation, so an
     * order with no location is measured to latitude 0, longitude 0.
     */
    public double getDistance(Location loc) {
        Location loc2 = new Location("fake:WO position");
        loc2.setLatitude(this.latitude);
        loc2.setLongitude(this.longitude);
        return GpsTools.calcDistance(loc, loc2);
    }

    public int getWorkDuration() {
        return workDuration;
    }

    public void setWorkDuration(int workDuration) {
        this.workDuration = workDuration;
    }

    public int getSubtypeID() {
        return subtypeID;
    }

    public void setSubtypeID(int subtypeID) {
        this.subtypeID = subtypeID;
    }

    public int getCustomerID() {
        return customerID;
    }

    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    public int getCommunityID() {
        return communityID;
    }

    public void setCommunityID(int communityID) {
        this.communityID = communityID;
    }

    public int getRequestorId() {
        return requestorId;
    }

	public long getEta() {
		return eta;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
    }

	public boolean getTaxAfterDiscount() {
		return taxAfterDiscount;
    }

	public BigDecimal getTaxRate() {
		return taxRate;
    }

	public int getTaxItemComputedId() {
		return taxItemComputedId;
    }

	public boolean getDiscountType() {
		return discountType;
    }

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
    }

	public void setDiscountType(boolean discountType) {
		this.discountType = discountType;
    }

	public void setTaxAfterDiscount(boolean taxAfterDiscount) {
		this.taxAfterDiscount = taxAfterDiscount;
    }

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
    }

	public void setTaxItemComputedId(int taxItemComputedId) {
        this.taxItemComputedId = taxItemComputedId;
    }

    /**
     * Returns the flag set only by setFull and setNotFull.
     */
    public boolean isFull() {
        return _full;
    }

    public void setNotFull() {
        this._full = false;
    }

    public void setFull() {
        this._full = true;
    }

	public int getTaxItem() {
		return taxItem;
	}

    public void setSite(String site) {
        this.site = site;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public void setApptDuration(int apptDuration) {
        this.apptDuration = apptDuration;
    }

	public void setTaxItem(int taxItem) {
		this.taxItem = taxItem;
    }

    /**
     * Resets the same three fields that setTaxItem(TaxItem) fills; taxCodeId and taxItemComputedId
     * are left as they are.
     */
    public void setEmptyTaxItem() {
	    setTaxItem(0);
	    setTaxRate(BigDecimal.ZERO);
	    setTaxGroupRateIndex(0);
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public void setEquipmentId(int equipmentId) {
        this.equipmentId = equipmentId;
    }


    /**
     * Copies server id, rate and rate index together so the three stay consistent; a null argument
     * is rejected with IllegalArgumentException before any field changes.
     */
    public void setTaxItem(TaxItem taxItem) {
        if (taxItem == null) {
            throw new IllegalArgumentException("taxItem is null");
        }
	    setTaxItem(taxItem.getServerId());
	    setTaxRate(taxItem.getRate());
	    setTaxGroupRateIndex(taxItem.getRateIndex());
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

	public String getAppCenterDiscussionId() {
		return _appCenterDiscussionId;
	}

	public boolean isInvoiceable() {
        return invoiceable;
    }

	/**
	 * Requires both the verification flag from "g" and usable coordinates, so an order with zero
	 * coordinates is never location-checked.
	 */
	public boolean isLocationVerificationNeeded(){
		return isVerifyLocation() && hasLocation();
	}

	public void setInvoiceDate(long invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public void setInvoiceTotals(String invoiceTotals) {
		this.invoiceTotals = invoiceTotals;
    }

	public void setInvoiceStatusId(int invoiceStatusId) {
		this.invoiceStatusId = invoiceStatusId;
	}

	public void setInvoicePaymentStatus(int invoicePaymentStatus) {
		this.invoicePaymentStatus = invoicePaymentStatus;
	}

	public void setInvoiceable(boolean invoiceable) {
		this.invoiceable = invoiceable;
	}

	/**
	 * Stores only the numeric id, which getCurrentUserSecondaryStatus maps back; passing null
	 * throws NullPointerException.
	 */
	public void setCurrentUserSecondaryStatus(WOSecondaryStatus currentUserSecondaryStatus) {
		this.currentUserSecondaryStatus = currentUserSecondaryStatus.getStatusId();
	}

	public void setEta(long eta) {
		this.eta = eta;
	}

	//--- Invoice payment status
	public static enum PaymentStatus {
		/**
		 * These int values are what invoicePaymentStatus stores and what updateFromXml uses as the
		 * "ipa" default.
		 */
		NotPaid(0),
		Pending(1),
		Paid(2);

		private final int value;

		private PaymentStatus(int value) {
			this.value = value;
		}

		public int toInt() {
			return this.value;
		}

		/**
		 * Linear scan over the constants; an unmatched id falls back to NotPaid, so 5 returns
		 * NotPaid.
		 */
		public static PaymentStatus getPaymentStatus(int id) {
			for (PaymentStatus ps : PaymentStatus.values()) {
				if (ps.value == id) {
					return ps;
				}
			}
			return NotPaid;
		}
	}

	/**
	 * Ids 0 to 4 map to the access modes with display text; unmatched ids resolve to Unknown.
	 */
	public enum AccessType implements Displayable {
		Unknown(0, "Unknown"),
		Unscheduled(1, "Unscheduled"),
		Scheduled(2, "Scheduled"),
		CallFirst(3, "Call First"),
		ToBeScheduled(4, "To Be Scheduled");

		private final int value;
		private String name;

		private AccessType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public int getId() {
			return this.value;
		}

		@Override
		public String getDisplayableName() {
			return name;
		}

		/**
		 * Linear scan like getPaymentStatus; getAccessType(7) returns Unknown, the same value as
		 * id 0.
		 */
		public static AccessType getAccessType(int id) {
			for (AccessType at : AccessType.values()) {
				if (at.value == id) {
					return at;
				}
			}
			return Unknown;
		}
	}

	/**
	 * Maps each supported Field to the matching ORMLite column name; the literal names must stay
	 * equal to the Java field names above, and any Field without a case throws
	 * IllegalArgumentException.
	 */
	public static String getFieldName(Field f) {
		switch (f) {

			case NUMBER:
				return "number"; //NON-NLS
			case DESCRIPTION:
				return "description"; //NON-NLS
			case STATUS:
				return STATUS_ID_FIELD;
			case PRIORITY:
				return "priorityId"; //NON-NLS
			case ACTION_REASON:
				return "attentionId"; //NON-NLS
			case SCHEDULE_DATE:
				return "startDate"; //NON-NLS
			case DUE_DATE:
				return "dueDate"; //NON-NLS
			case CUSTOMER:
				return "customerName"; //NON-NLS
			case SITE:
				return "site"; //NON-NLS
			case LOCATION:
				return "location"; //NON-NLS
			case SECONDARY_STATUS:
				return EMPLOYEE_STATUS_FIELD;
			default:
				throw new IllegalArgumentException("Field " + f);
		}
	}
}
