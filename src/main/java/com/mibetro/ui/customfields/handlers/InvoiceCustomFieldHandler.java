/*
 * Stores an edited invoice custom field of a work order. It keeps the work order's storage id;
 * saveValue reloads the work order through WorkOrderManager and applies the operation to the field
 * with the matching descriptor id. It then queues a WOCustomFieldMessage that describes the
 * change.
 */
package com.mibetro.ui.customfields.handlers;

import com.mibetro.MibetroContext;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.utils.tools.Validation;
import com.mibetro.data.Operation;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.ui.customfields.CustomFieldMetaDataHolder;
import com.mibetro.wo.InvoiceCustomField;
import com.mibetro.wo.WOCustomFieldMessage;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;

public class InvoiceCustomFieldHandler extends EditCustomFieldHandler {
	private final StorageId _woStorageId;

	public InvoiceCustomFieldHandler(WorkOrder workOrder, CustomFieldMetaDataHolder metaData) {
		super(metaData, workOrder.getNumber());
		_woStorageId = workOrder.getStorageId();
	}

	private InvoiceCustomFieldHandler(ParcelReader reader) {
		super(reader);
		// Read after the base fields, in the order writeToParcel writes it.
		_woStorageId = (StorageId) reader.readSerializable();
	}

	public void saveValue(MibetroContext context, String newValue, Operation operation) throws Exception {
		if (getMetaData().getDataType() == CustomFieldType.FLOAT) {
			newValue = Validation.normalizeDecimalValue(newValue, 4);
		} else if (getMetaData().getDataType() == CustomFieldType.MONEY) {
			newValue = Validation.normalizeDecimalValue(newValue, 2);
		}

		WorkOrderManager wom = context.getWorkOrderManager();
		WorkOrder wo = wom.getAnyWOByStorageId(_woStorageId);
		// UPDATE and DELETE use this looked-up field, while INSERT replaces it with a new object.
		InvoiceCustomField customField = wom.getInvoiceCustomFieldByDescriptorId(wo, getMetaData().getDescriptorId());
		switch (operation) {
		case INSERT:
			customField = new InvoiceCustomField();
			// The new field gets server id -1 together with the descriptor id, the value and the
			// owning work order.
			customField.setServerId(-1);
			customField.setDescriptorId(getMetaData().getDescriptorId());
			customField.setValue(newValue);
			customField.setWorkOrder(wo);
			context.getWorkOrderManager().insertInvoiceCustomField(customField);
			break;
		case UPDATE:
			customField.setValue(newValue);
			context.getWorkOrderManager().updateInvoiceCustomField(customField);
			break;
		case DELETE:
			// DELETE does not remove the field; it marks the field deleted and saves it through
			// updateInvoiceCustomField.
			customField.setDeleted(true);
			context.getWorkOrderManager().updateInvoiceCustomField(customField);
			operation = Operation.DELETE;
			break;
		}
		// Runs after the insert or update call, so the message is built from the field that was
		// already passed to the manager.
		context.getMessageManager().sendMessage(WOCustomFieldMessage.createInvoiceCFMessage(operation, customField));
	}

	public void writeToParcel(ParcelWriter writer) {
		super.writeToParcel(writer);
		writer.writeSerializable(_woStorageId);
	}
}
