/*
 * Base for records belonging to one work order. It keeps the parent as a non-null foreign column
 * and copies it in set. On a server response it updates the common fields, then clears the deleted
 * flag unless the record status is deleted.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.storage.ConcurrencyObject;
import com.j256.ormlite.field.DatabaseField;

public abstract class WOChild extends ConcurrencyObject {

    /**
     * Database field.
     */
    public static final String WORKORDER_FIELD = "workOrder_id";

	@DatabaseField(columnName = WORKORDER_FIELD, foreign = true, canBeNull = false)
    private WorkOrder workOrder;

    public final WorkOrder getWorkOrder() {
        return workOrder;
    }

	public void set(WOChild other) {
		super.set(other);
		workOrder = other.workOrder;

	}

    public final void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    public void updateFromXmlResponse(XmlResponseElement responseElement) {
        updateCommonFromXml(responseElement);
		// RecordStatus.of throws IllegalArgumentException for an rs value other than empty, i, m
		// or d; a deleted status leaves the flag unchanged rather than setting it.
		if (RecordStatus.of(responseElement) != RecordStatus.Deleted) {
            setDeleted(false);
        }
    }
}
