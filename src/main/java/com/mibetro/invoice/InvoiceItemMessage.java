/*
 * Builds the server update message for one invoice item and handles its reply. fillUpdateXml
 * copies the item's fields into request attributes, and onHandleResponse stores the sort value the
 * server returns. An optional original group server id travels with the message through parceling.
 * When that id is positive, it is sent as an extra attribute, and after the reply the matching
 * local invoice group is removed together with its contents.
 */
package com.mibetro.invoice;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.data.Operation;
import com.mibetro.wo.WOChildUpdateMessage;
import com.mibetro.wo.WorkOrder;

public class InvoiceItemMessage extends WOChildUpdateMessage<InvoiceItem> {
  /**
   * Zero means there is no original group. Only values above zero are sent or cause a group
   * removal.
   */
  private final int _originalGroupServerId;

  /**
   * Reads the superclass state first and this id last, the same order that writeToParcel writes
   * them.
   */
  private InvoiceItemMessage(ParcelReader reader) {
    super(reader);
    _originalGroupServerId = reader.readInt();
  }

  @Override
  public void writeToParcel(ParcelWriter writer) {
    super.writeToParcel(writer);
    writer.writeInt(_originalGroupServerId);
  }

  @Override
  public void fillUpdateXml(InvoiceItem updatableItem, XmlRequest request) {
    request.attribute("t", updatableItem.getCategoryId());
    // The price list id is sent only for flat-rate items.
    if (updatableItem.isFlatRate()) {
      request.attribute("xf", updatableItem.getPriceListId());
    }
    request.attribute("d", updatableItem.getDisplayableName());
    request.attribute("q", updatableItem.getQuantity().toPlainString());
    request.attribute("r", updatableItem.getRate().toPlainString());
    // Boolean fields go out as "1" or "0".
    request.attribute("i", updatableItem.isTaxable() ? "1" : "0");
    request.attribute("is", updatableItem.isDiscountable() ? "1" : "0");
    request.attribute("xx", updatableItem.getTaxCodeId());
    if (_originalGroupServerId > 0) {
      request.attribute("xg", _originalGroupServerId);
    }
    request.attribute("o", updatableItem.isRateReadOnly() ? "1" : "0");
    // The tax flag is sent only for misc items. For other items the attribute is left out.
    if (updatableItem.isMisc()) {
      request.attribute("e", updatableItem.isCanadianTax() ? "1" : "0");
    }
  }

  @Override
  public void onHandleResponse(XmlResponseElement response, InvoiceItem updatableItem, WorkOrder wo) {
    // Runs the superclass handling before storing the sort value. A missing "s" attribute stores
    // 0.
    super.onHandleResponse(response, updatableItem, wo);
    updatableItem.setSortValue(response.getIntAttribute("s", 0));
    if (_originalGroupServerId > 0) {
      // Runs only after the item has been updated from the reply, so the old group is dropped once
      // the server has accepted the item.
      getContext().getWorkOrderManager().removeInvoiceGroupWithContents(_originalGroupServerId);
    }
  }

  public InvoiceItemMessage(Operation operation, InvoiceItem updatableItem, int originalGroupServerId) {
    super(operation, updatableItem, InvoiceItem.class, "c");
    _originalGroupServerId = originalGroupServerId;
  }

  public InvoiceItemMessage(Operation operation, InvoiceItem updatableItem) {
    // Passes 0, so no group attribute is sent and no group is removed.
    this(operation, updatableItem, 0);
  }
}
