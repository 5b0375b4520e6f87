/*
 * Saves one custom-field value of a work order. The handler keeps only the order's storage id, so
 * it can be parceled and the order looked up again at save time. saveValue normalizes decimal
 * values by field type and resolves the order and its existing field through the work-order
 * manager. It then inserts, updates or marks the field deleted, and sends a message describing the
 * change.
 */
package com.mibetro.ui.customfields.handlers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibetro.MibetroContext;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.common.utils.tools.Validation;
import com.mibetro.data.Operation;
import com.mibetro.staticdata.CustomFieldType;
import com.mibetro.ui.customfields.CustomFieldMetaDataHolder;
import com.mibetro.wo.WOCustomFieldMessage;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderCustomField;
import com.mibetro.wo.WorkOrderManager;

public class WOCustomFieldHandler extends EditCustomFieldHandler
{
    private final StorageId _woStorageId;

    /**
     * Reads fields in the same order writeToParcel writes them: the parent's state first, then the
     * storage id.
     */
    private WOCustomFieldHandler(ParcelReader pr)
    {
        super(pr);
        _woStorageId = (StorageId) pr.readSerializable();
    }

    public WOCustomFieldHandler(@NonNull WorkOrder wo, @NonNull CustomFieldMetaDataHolder metaData)
    {
        super(metaData, wo.getNumber());
        _woStorageId = wo.getStorageId();
    }

    @Override
    public void saveValue(@NonNull MibetroContext context, @Nullable String value, @NonNull Operation op) throws Exception
    {
        if (getMetaData().getDataType() == CustomFieldType.FLOAT)
        {
            // FLOAT values are normalized to four decimal places and MONEY values to two; every
            // other type passes through unchanged.
            value = Validation.normalizeDecimalValue(value, 4);
        }
        else if (getMetaData().getDataType() == CustomFieldType.MONEY)
        {
            value = Validation.normalizeDecimalValue(value, 2);
        }
        WorkOrderManager woManager = context.getWorkOrderManager();
        WorkOrder wo = woManager.getAnyWOByStorageId(_woStorageId);
        // The existing field is looked up before the switch. INSERT replaces it with a new object,
        // while UPDATE and DELETE change the one found.
        WorkOrderCustomField cf = woManager.getWoCustomFieldByDescriptorId(wo, getMetaData().getDescriptorId());
        switch (op)
        {
            case INSERT:
            {
                cf = new WorkOrderCustomField();
                cf.setServerId(-1);
                cf.setDescriptorId(getMetaData().getDescriptorId());
                cf.setValue(value);
                cf.setWorkOrder(wo);
                woManager.insertWOCustomField(cf);
                break;
            }
            case UPDATE:
            {
                cf.setValue(value);
                woManager.updateWOCustomField(cf);
                op = Operation.UPDATE;
                break;
            }
            case DELETE:
                // DELETE keeps the record, sets its deleted flag and saves it with an update call
                // rather than an insert or removal.
                cf.setDeleted(true);
                woManager.updateWOCustomField(cf);
                op = Operation.DELETE;
                break;
        }
        // The message carries the operation together with the field object that was inserted or
        // changed.
        context.getMessageManager().sendMessage(WOCustomFieldMessage.createWOCFMessage(op, cf));
    }

    public void writeToParcel(ParcelWriter pw)
    {
        super.writeToParcel(pw);
        pw.writeSerializable(_woStorageId);
    }
}
