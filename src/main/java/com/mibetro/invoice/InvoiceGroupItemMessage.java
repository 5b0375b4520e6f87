/*
 * Sends insert, replace or delete updates for an invoice group item of a work order, then applies
 * the server's reply locally. fillUpdateXml writes the group's attributes, and for an insert or
 * replace it adds one c child per local invoice item in the group. onHandleResponse removes the
 * group's stored contents on replace or delete and drops any item the group replaced. It then
 * copies server and concurrency ids back to the local items by position. An optional original item
 * server id turns an insert into replacing that single item with the group, and that id is kept
 * when the message is parcelled.
 */
package com.mibetro.invoice;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.data.Operation;
import com.mibetro.wo.WOChildUpdateMessage;
import com.mibetro.wo.WorkOrder;

import java.util.List;

public class InvoiceGroupItemMessage extends WOChildUpdateMessage<InvoiceGroupItem> {
    /**
     * Server id of the single item this group replaces. Only a value above 0 is sent or acted on,
     * and the public constructor passes 0.
     */
    private final int _originalItemServerId;

    private InvoiceGroupItemMessage(ParcelReader reader) {
        super(reader);
        _originalItemServerId = reader.readInt();
    }

    private InvoiceGroupItemMessage(Operation operation, InvoiceGroupItem item, int originalItemServerId) {
        super(operation, item, InvoiceGroupItem.class, "ug");
        _originalItemServerId = originalItemServerId;

    }

    public InvoiceGroupItemMessage(Operation operation, InvoiceGroupItem item) {
        this(operation, item, 0);
    }

    /**
     * Builds an INSERT carrying the replaced item's server id. fillUpdateXml sends that id as xi,
     * and onHandleResponse removes that item locally.
     */
    public static InvoiceGroupItemMessage createReplaceItemWithGroupMessage(InvoiceGroupItem item,
            int originalItemServerId) {
        return new InvoiceGroupItemMessage(Operation.INSERT, item, originalItemServerId);
    }

    @Override
    public void fillUpdateXml(InvoiceGroupItem item, XmlRequest request) {
        final WorkOrder wo = item.getWorkOrder();

        request.attribute("xf", item.getPriceListId());
        request.attribute("d", item.getDisplayableName());

        if (_originalItemServerId > 0) {
            request.attribute("xi", _originalItemServerId);
        }

        if (getOperation() == Operation.INSERT || getOperation() == Operation.REPLACE) {
            final List<InvoiceItem> invoiceItems = getContext().getWorkOrderManager().getInvoiceItems(wo, item);
            for (InvoiceItem invoiceItem : invoiceItems) {
                request.startTag("c");
                // Each child is sent with its local id negated, so local id 7 goes out as -7.
                request.attribute("id", -invoiceItem.getLocalId());
                request.attribute("xf", invoiceItem.getPriceListId());
                request.attribute("d", invoiceItem.getDisplayableName());
                request.attribute("q", invoiceItem.getQuantity().toPlainString());
                request.attribute("r", invoiceItem.getRate().toPlainString());
                request.attribute("i", invoiceItem.isTaxable() ? 1 : 0);
                request.attribute("is", invoiceItem.isDiscountable() ? 1 : 0);
                request.attribute("xx", invoiceItem.getTaxCodeId());
                request.endTag("c");
            }
        }
    }

    @Override
    public void onHandleResponse(XmlResponseElement response,
            InvoiceGroupItem item,
            WorkOrder workOrder) {
        super.onHandleResponse(response, item, workOrder);

        // Takes the sort value from attribute s, or 0 when it is absent.
        item.setSortValue(response.getIntAttribute("s", 0));

        if (getOperation() == Operation.REPLACE || getOperation() == Operation.DELETE) {
            getContext().getWorkOrderManager().removeInvoiceGroupContents(item);
        }

        if (_originalItemServerId > 0) {
            getContext().getWorkOrderManager().removeInvoiceItem(_originalItemServerId);
        }

        // Pairs the i-th c element of the response with the i-th local item returned by
        // getInvoiceItems. The reply must therefore list children in the order they were sent, and
        // more c elements than local items would make get(i) throw IndexOutOfBoundsException.
        int i = 0;
        final List<InvoiceItem> invoiceItems = getContext().getWorkOrderManager().getInvoiceItems(item.getWorkOrder(), item);
        for (XmlResponseElement childItem : response.getChildren("c")) {
            final InvoiceItem invoiceItem = invoiceItems.get(i);
            invoiceItem.setServerId(childItem.getIntAttribute("id"));
            invoiceItem.setInvoiceGroupServerId(item.getServerId());
            invoiceItem.setConcurrencyId(childItem.getIntAttribute("cid"));
            getContext().getWorkOrderManager().updateInvoiceItem(invoiceItem);
            ++i;
        }
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        // Appended after the base fields, in the position the reader constructor reads it.
        writer.writeInt(_originalItemServerId);
    }
}
