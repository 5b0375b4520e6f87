/*
 * Builds a change message for one custom field of either a work order or an invoice, passing the
 * operation, field object and its class to the shared child-update base under the string "cf". The
 * two static factories fix the type parameter and class token together so the two cannot disagree.
 * Request XML is filled in two layers: attributes added to the base set for every operation, and
 * the value alone for updates.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.data.Operation;

public class WOCustomFieldMessage<T extends BaseCustomField> extends WOChildUpdateMessage<T> {

  public static WOCustomFieldMessage<InvoiceCustomField> createInvoiceCFMessage(Operation operation, InvoiceCustomField obj) {
    return new WOCustomFieldMessage<InvoiceCustomField>(operation, obj, InvoiceCustomField.class);
  }

  public static WOCustomFieldMessage<WorkOrderCustomField> createWOCFMessage(Operation operation, WorkOrderCustomField obj) {
    return new WOCustomFieldMessage<WorkOrderCustomField>(operation, obj, WorkOrderCustomField.class);
  }

  public WOCustomFieldMessage(Operation operation, T obj, Class<T> clazz) {
    super(operation, obj, clazz, "cf");
  }

  /**
   * Calls the base first so its attributes precede the actor type and descriptor ids added here.
   */
  public void fillAllOperationsXml(T obj, XmlRequest request) {
    super.fillAllOperationsXml(obj, request);
    request.attribute("xa", obj.getActorTypeId());
    request.attribute("xd", obj.getDescriptorId());
  }

  /**
   * Writes only the value attribute and does not call the base.
   */
  public void fillUpdateXml(T obj, XmlRequest request) {
    request.attribute("v", obj.getValue());
  }

  private WOCustomFieldMessage(ParcelReader parcelReader) {
    super(parcelReader);
  }
}
