/*
 * Configures the app's local database for the shared base helper: the constructor passes the file
 * name and schema version up, and the base helper asks getPersistentEntities for the classes to
 * store. The entity list spans the outgoing message queue, alerts, settings and sequence numbers,
 * work orders with their items, notes, employees and custom fields, invoices, time card state, and
 * static reference data such as priorities, tax codes and terminology.
 */
package com.mibetro.persistence;

import android.content.Context;

import com.mibetro.alert.ServerAlert;
import com.mibetro.common.jcservice.SequenceNumber;
import com.mibetro.common.persistence.CommonPersistenceHelper;
import com.mibetro.common.queue.RawMessage;
import com.mibetro.common.settings.Setting;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.staticdata.ActionReason;
import com.mibetro.staticdata.ConfigElement;
import com.mibetro.staticdata.EquipmentAttribute;
import com.mibetro.staticdata.FlatRateCategory;
import com.mibetro.staticdata.InvoiceClass;
import com.mibetro.staticdata.InvoiceCustomFieldMetaData;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.PaymentMethod;
import com.mibetro.staticdata.Priority;
import com.mibetro.staticdata.RepairCode;
import com.mibetro.staticdata.SiteCustomFieldMetaData;
import com.mibetro.staticdata.Specialty;
import com.mibetro.staticdata.SubType;
import com.mibetro.staticdata.TaxCode;
import com.mibetro.staticdata.TaxItem;
import com.mibetro.staticdata.Terminology;
import com.mibetro.staticdata.UserSettings;
import com.mibetro.staticdata.WOCustomFieldMetaData;
import com.mibetro.staticdata.WoItemDisposition;
import com.mibetro.staticdata.WorkFlowSettings;
import com.mibetro.timecard.TimeCardState;
import com.mibetro.wo.InvoiceCustomField;
import com.mibetro.wo.SiteCustomField;
import com.mibetro.wo.WOEmployee;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WONote;
import com.mibetro.wo.WOSiteCustomField;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderCustomField;

public class PersistenceHelper extends CommonPersistenceHelper {
    private static final String DATABASE_NAME = "mibetro.db";
    private static final int DATABASE_VERSION = 229;

    /**
     * Every class stored in mibetro.db must be listed here, because the base helper gets the list
     * through getPersistentEntities.
     */
    public static final Class[] PERSISTENT_ENTITIES = new Class[]{
            RawMessage.class,
            ServerAlert.class,
            Setting.class,
            SequenceNumber.class,
            WorkOrder.class,
            WOItem.class,
            WONote.class,
            WOEmployee.class,
            WorkOrderCustomField.class,
            SiteCustomField.class,
            WOSiteCustomField.class,
            InvoiceGroupItem.class,
            InvoiceItem.class,
            InvoiceCustomField.class,
            TimeCardState.class,
            Priority.class,
            RepairCode.class,
            WoItemDisposition.class,
            ActionReason.class,
            WOCustomFieldMetaData.class,
            EquipmentAttribute.class,
            WorkFlowSettings.class,
            SubType.class,
            SiteCustomFieldMetaData.class,
            FlatRateCategory.class,
            Terminology.class,
            ConfigElement.class,
            InvoiceStatus.class,
            InvoiceCustomFieldMetaData.class,
            PaymentMethod.class,
            TaxCode.class,
            TaxItem.class,
            InvoiceClass.class,
            UserSettings.class,
            Specialty.class
    };

    /**
     * Returns the shared static array itself rather than a copy, so every instance reports the
     * same 35 classes and a write into the array would change them all.
     */
    @Override
    public Class[] getPersistentEntities() {
        return PERSISTENT_ENTITIES;
    }

    /**
     * The Context goes straight to the base helper together with the fixed name and version 229,
     * so every instance targets the same database.
     */
    public PersistenceHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }
}
