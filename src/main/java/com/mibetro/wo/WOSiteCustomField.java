/*
 * An ORMLite table row that links one work order to one site custom field. Neither foreign column
 * may be null. The public column-name constants let queries filter by either side, and the
 * database generates the row id.
 */
package com.mibetro.wo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Work order's custom field.
 */
@DatabaseTable
public class WOSiteCustomField {

	public static final String WORKORDER_ID_FIELD = "workOrder_id";
	public static final String CUSTOM_FIELD_FIELD = "customField_id";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true, canBeNull = false, columnName = CUSTOM_FIELD_FIELD)
	private SiteCustomField customField;
	@DatabaseField(foreign = true, canBeNull = false, columnName = WORKORDER_ID_FIELD)
	private WorkOrder workOrder;

	public SiteCustomField getCustomField() {
		return customField;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setCustomField(SiteCustomField customField) {
		this.customField = customField;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}
}
