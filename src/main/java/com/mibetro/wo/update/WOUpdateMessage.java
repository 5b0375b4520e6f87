/*
 * Queues a change to a single work-order field; the UpdateField chosen at construction decides
 * which attributes fillRequest adds after the base id and concurrency id. Most cases read the
 * current values from the stored work order when the request is built, so edits made after
 * queueing are sent too. INVOICEABLE and INVOICE_STATUS instead send the flag and status ids held
 * in this message. The three constructors chain, so fields a shorter one does not set keep Java
 * defaults (false, 0) and are still written to the parcel.
 */
package com.mibetro.wo.update;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.wo.WorkOrder;

public class WOUpdateMessage extends BaseWOUpdateMessage {

    /**
     * Each constant maps to one case in fillRequest, and the switch has no default, so a new
     * constant sends only the base attributes until a case is added for it.
     */
    public enum UpdateField {
        DUE_DATE ,
        ETA,
        EQUIPMENT,
        TAX,
        DISCOUNT,
        INVOICEABLE,
        INVOICE_STATUS,
        INVOICE_DATE,
        INVOICE_CLASS
    }

    private final UpdateField _updateType;

    private boolean _invoiceable;
    private int _oldInvoiceStatusId;
    private int _newInvoiceStatusId;

    public WOUpdateMessage(StorageId storageId, UpdateField updateType) {
        super(storageId, storageId);
        _updateType = updateType;
    }

    public WOUpdateMessage(StorageId storageId, UpdateField updateType, boolean invoiceable) {
        this(storageId, updateType);
        _invoiceable = invoiceable;
    }

    public WOUpdateMessage(StorageId storageId,
                           UpdateField updateType,
                           boolean invoiceable,
                           int oldInvoiceStatusId,
                           int newInvoiceStatusId) {
        this(storageId, updateType, invoiceable);
        _invoiceable = invoiceable;
        _oldInvoiceStatusId = oldInvoiceStatusId;
        _newInvoiceStatusId = newInvoiceStatusId;
    }

    /**
     * Reads the update type, the flag and the two status ids after the parent fields, in the order
     * writeToParcel writes them.
     */
    private WOUpdateMessage(ParcelReader parcelReader) {
        super(parcelReader);
        _updateType = (UpdateField)parcelReader.readSerializable();
        _invoiceable = parcelReader.readBool();
        _oldInvoiceStatusId = parcelReader.readInt();
        _newInvoiceStatusId = parcelReader.readInt();
    }

    @Override
    public void fillRequest(XmlRequest request) {
        super.fillRequest(request);

        final WorkOrder wo = getContext().getWorkOrderManager().getAnyWOByStorageId(_storageId);

        Log.d(TAG, "type = " + _updateType);
        switch (_updateType) {
            case DUE_DATE: {
                request.attributeLocalTime("dd", wo.getDueDate());
                break;
            }
            case INVOICE_DATE: {
                request.attributeLocalTime("ie", wo.getInvoiceDate());
                break;
            }
            case EQUIPMENT: {
                request.attribute("xq", wo.getEquipmentId());
                break;
            }
            // A positive ETA is sent as local time; zero or a negative value sends an empty "de",
            // so getEta() returning 0 yields de="".
            case ETA: {
                if (wo.getEta() > 0) {
                    request.attributeLocalTime("de", wo.getEta());
                } else {
                    request.attribute("de", "");
                }
                break;
            }
            // Tax is sent as four attributes together, with the tax-after-discount flag as 1 or 0.
            case TAX:
                request.attribute("it", wo.getTaxRate().toPlainString());
                request.attribute("if", wo.getTaxAfterDiscount() ? 1 : 0);
                request.attribute("xz", wo.getTaxItem());
                request.attribute("ir", wo.getTaxGroupRateIndex());
                break;
            case DISCOUNT:
                request.attribute("ii", wo.getDiscountAmount().toPlainString());
                request.attribute("iy", wo.getDiscountType() ? 1 : 0);
                break;
            case INVOICEABLE:
                request.attribute("i", _invoiceable ? 1 : 0);
                break;
            case INVOICE_CLASS:
                request.attribute("xcl", wo.getInvoiceClassId());
                break;
            // Sends both the new and the previous status id, along with the invoiceable flag, all
            // taken from this message rather than from the work order.
            case INVOICE_STATUS:
                request.attribute("i", _invoiceable ? 1 : 0);
                request.attribute("is", _newInvoiceStatusId);
                request.attribute("iso", _oldInvoiceStatusId);
                break;
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeSerializable(_updateType);
        parcelWriter.writeBool(_invoiceable);
        parcelWriter.writeInt(_oldInvoiceStatusId);
        parcelWriter.writeInt(_newInvoiceStatusId);
    }
}
