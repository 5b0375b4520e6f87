/*
 * Holds one work-order row as listed from the server. parseFromXml fills the fields from a
 * response element after the base class parses its part. writeToParcel and the private
 * ParcelReader constructor copy them, base-class state first, in their own fixed order, which
 * differs from the parse order. There are no setters, so after construction only parsing or parcel
 * reading changes a field.
 */
package com.mibetro.wo;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.BaseOnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class OnlineWorkOrder extends BaseOnlineListDataObject {
	/**
	 * Fixed at -2 for every instance; it is neither parsed nor parcelled, and getInvoiceStatusId
	 * returns it as is.
	 */
	private final int invoiceStatusId = -2;

	private int _attReasonId;
	private int cId;
	private int count;
	private String customerName;
	private long dueDate;
	private int employeeId;
	private String employeeName;
	private long lastActionDate;
	private int lastActionReasonId;
	private String number;
	private int pteType;
	private int priorityId;
	private int repairCodeId;
	private String serviceSpecialty;
	private String siteName;
	private int statusId;
	private int typeId;

	public int getAttReasonId() {
		return this._attReasonId;
	}

	public int getCid() {
		return this.cId;
	}

	public int getCount() {
		return this.count;
	}

	public String getCustomerName() {
		return this.customerName;
	}

	public long getDueDate() {
		return this.dueDate;
	}

	public int getEmployeeId() {
		return this.employeeId;
	}

	public String getEmployeeName() {
		return this.employeeName;
	}

	public long getLastActionDate() {
		return this.lastActionDate;
	}

	public int getLastActionReasonId() {
		return this.lastActionReasonId;
	}

	public String getNumber() {
		return this.number;
	}

	public int getPriorityId() {
		return this.priorityId;
	}

	public int getPteType() {
		return this.pteType;
	}

	public int getRepairCodeId() {
		return this.repairCodeId;
	}

	public String getServiceSpecialty() {
		return this.serviceSpecialty;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public int getStatusId() {
		return this.statusId;
	}

	public int getTypeId() {
		return this.typeId;
	}

	@Override
	public void parseFromXml(XmlResponseElement responseElement) {
		super.parseFromXml(responseElement);
		// number and customerName keep whatever getAttributeValue returns, while the text
		// attributes sp, e and ia pass through Tools.nvl first.
		this.number = responseElement.getAttributeValue("n");
		this.serviceSpecialty = Tools.nvl(responseElement.getAttributeValue("sp"));
		this.employeeName = Tools.nvl(responseElement.getAttributeValue("e"));
		// Each integer attribute is read with -1 as its fallback value, unlike Document, which
		// uses 0.
		this.cId = responseElement.getIntAttribute("cid", -1);
		this.dueDate = responseElement.getDateAttribute("dd");
		this.lastActionDate = responseElement.getDateAttribute("ad");
		this.typeId = responseElement.getIntAttribute("t", -1);
		this.employeeId = responseElement.getIntAttribute("xe", -1);
		this.lastActionReasonId = responseElement.getIntAttribute("xr", -1);
		this.pteType = responseElement.getIntAttribute("xa", -1);
		this.statusId = responseElement.getIntAttribute("s", -1);
		this.count = responseElement.getIntAttribute("c", -1);
		this.siteName = Tools.nvl(responseElement.getAttributeValue("ia"));
		this._attReasonId = responseElement.getIntAttribute("xf", -1);
		this.repairCodeId = responseElement.getIntAttribute("xrc", -1);
		this.priorityId = responseElement.getIntAttribute("p", -1);
		this.customerName = responseElement.getAttributeValue("cs");
	}

	@Override
	public void writeToParcel(ParcelWriter parcelFrom) {
		// The write sequence here, from number through cId, is the contract with the reader
		// constructor below, not the order parseFromXml uses.
		super.writeToParcel(parcelFrom);
		parcelFrom.writeString(number);
		parcelFrom.writeLong(dueDate);
		parcelFrom.writeLong(lastActionDate);
		parcelFrom.writeInt(employeeId);
		parcelFrom.writeString(customerName);
		parcelFrom.writeInt(lastActionReasonId);
		parcelFrom.writeInt(_attReasonId);
		parcelFrom.writeInt(pteType);
		parcelFrom.writeString(serviceSpecialty);
		parcelFrom.writeInt(statusId);
		parcelFrom.writeInt(count);
		parcelFrom.writeString(employeeName);
		parcelFrom.writeInt(typeId);
		parcelFrom.writeInt(repairCodeId);
		parcelFrom.writeString(siteName);
		parcelFrom.writeInt(priorityId);
		parcelFrom.writeInt(cId);
	}

	/**
	 * Reads in the same sequence writeToParcel writes. For example, employeeId is the first int
	 * after the two longs, and cId is the last value. Swapping two reads of the same type silently
	 * exchanges their values, and a type mismatch misaligns everything after it.
	 */
	private OnlineWorkOrder(ParcelReader parcelWriter) {
		super(parcelWriter);
		number = parcelWriter.readString();
		dueDate = parcelWriter.readLong();
		lastActionDate = parcelWriter.readLong();
		employeeId = parcelWriter.readInt();
		customerName = parcelWriter.readString();
		lastActionReasonId = parcelWriter.readInt();
		_attReasonId = parcelWriter.readInt();
		pteType = parcelWriter.readInt();
		serviceSpecialty = parcelWriter.readString();
		statusId = parcelWriter.readInt();
		count = parcelWriter.readInt();
		employeeName = parcelWriter.readString();
		typeId = parcelWriter.readInt();
		repairCodeId = parcelWriter.readInt();
		siteName = parcelWriter.readString();
		priorityId = parcelWriter.readInt();
		cId = parcelWriter.readInt();
	}

	/**
	 * Leaves every field declared here at its Java default, 0 or null, until parseFromXml fills
	 * them.
	 */
	public OnlineWorkOrder() {
		super();
	}

	public int getInvoiceStatusId() {
		return this.invoiceStatusId;
	}

}
