/*
 * Queues an offline request that creates a work order already stored locally, then applies the
 * server's reply to that stored order. The order is looked up by the dependent storage id each
 * time a request is built or a reply is handled. The CreateWOData and the creation time are held
 * in the message and written to its parcel. fillRequest sends header attributes, one "i" tag per
 * work order item and one "e" tag per assignee. handleResponse updates the local order and its
 * children from the reply.
 */
package com.mibetro.ui.wocreate;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.wo.WOChild;
import com.mibetro.wo.WOItem;
import com.mibetro.wo.WOType;
import com.mibetro.wo.WorkOrder;
import com.mibetro.wo.WorkOrderManager;
import com.mibetro.wo.create.CreateWOData;
import com.mibetro.wo.create.EmployeeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateWOMessage extends BaseOfflineMessage {
    private final CreateWOData _data;
    /**
     * Local clock time when the message was created. It is converted to server time only when the
     * request is built.
     */
    private final long _woCreationLocalTime;

    /**
     * Reads fields in the order writeToParcel writes them, after the base class's own data.
     */
    private CreateWOMessage(ParcelReader parcelReader) {
        super(parcelReader);
        _data = (CreateWOData) parcelReader.readMibetroParcelable();
        _woCreationLocalTime = parcelReader.readLong();
    }


    public void fillRequest(XmlRequest xmlRequest) {
        WorkOrder wo = getContext().getWorkOrderManager().getAnyWOByStorageId(getDependentWOStorageId());
        // Sends the local id twice, negated under "id" and unchanged under "xc". Example: local id
        // 17 gives id -17 and xc 17.
        xmlRequest.attribute("id", -wo.getLocalId());
		xmlRequest.attribute("xc",wo.getLocalId());
        xmlRequest.attributeServerTime("cd", getContext().convertToServerTime(_woCreationLocalTime));
        if (_data.getOriginalWoId() != null) {
            WorkOrder originalWO = getContext().getWorkOrderManager().getAnyWOByStorageId(_data.getOriginalWoId());
            xmlRequest.attribute("xw", originalWO.getServerId());
        }
        xmlRequest.attribute("xa", _data.getAccessType().getId());
        xmlRequest.attribute("p", _data.getPriority().getServerId());
		// Category, subtype, customer and site context share one fallback. The real server id is
		// sent when set, otherwise "w" for a copied order and "0" for a new one. Example: a
		// category id of 0 on a copied order sends xl="w".
		String locationId = _data.getCategory().getServerId()!=0?Integer.toString(_data.getCategory().getServerId()):(_data.isCopiedWo()?"w":"0");
		xmlRequest.attribute("xl", locationId);
        if (_data.getSubType() != null)
            xmlRequest.attribute("t", _data.getSubType().getWoType());
        if (_data.getCustomer() != null)
            xmlRequest.attribute("xp", _data.getCustomer().getCommunityId());
		String subTypeId = _data.getSubType() != null ? Integer.toString(_data.getSubType().getServerId()) :(_data.isCopiedWo()?"w":"0");
		xmlRequest.attribute("st",subTypeId);
		// Only a Request subtype sends the person name and contact text. Any other subtype, or no
		// subtype, sends empty strings under "cn" and "cp".
		boolean isRequest= _data.getSubType() != null && WOType.valueOf(_data.getSubType().getWoType())==WOType.Request;
		xmlRequest.attribute("lid",_data.getCustomer()!=null?Integer.toString(_data.getCustomer().getServerId()):(_data.isCopiedWo()?"w":"0"));
		xmlRequest.attribute("cn",isRequest?_data.getPersonName():"");
        if(_data.getPerson()!=null)
            xmlRequest.attribute("xct", _data.getPerson().getServerId());
		xmlRequest.attribute("cp", isRequest?_data.getContact():"");
		String contextId=_data.getLocation().getContextId()!=0?Integer.toString(_data.getLocation().getContextId()):(_data.isCopiedWo()?"w":"0");
		xmlRequest.attribute("xsp",contextId);
        // An appointment start of 0 means there is none, so the start and window attributes are
        // left out.
        if (_data.getAppointmentStart() != 0) {
            xmlRequest.attributeLocalTime("sd", _data.getAppointmentStart());
            xmlRequest.attribute("aw", _data.getAppointmentWindow());
        }
        xmlRequest.attribute("i", _data.isInvoiceable());
        // Tax and invoice-date attributes are sent only for invoiceable orders, while "i" itself
        // is always sent.
        if (_data.isInvoiceable()) {
            xmlRequest.attribute("xz", _data.getLocation().getTaxItemGroupId());
            xmlRequest.attribute("it", _data.getLocation().getTaxRate().toPlainString());
            xmlRequest.attribute("ir", _data.getLocation().getRateIndex());
            xmlRequest.attributeLocalTime("ie", wo.getInvoiceDate());
        }

        for (WOItem woItem : getContext().getWorkOrderManager().getWoItems(wo)) {
            xmlRequest.startTag("i");
            // Items use the same negated-id convention as the work order.
            xmlRequest.attribute("id", -woItem.getLocalId());
			xmlRequest.attribute("xc",woItem.getLocalId());
            xmlRequest.attribute("xa", woItem.getAssetId());
            xmlRequest.attribute("xm", woItem.getModelId());
            xmlRequest.attribute("xt", woItem.getTaskId());
            xmlRequest.attribute("c", woItem.getComment());
            xmlRequest.attribute("f", woItem.getFakeAssets());
            xmlRequest.endTag("i");
        }

        for (EmployeeInfo employeeInfo : _data.getAssignees()) {
            xmlRequest.startTag("e");
            xmlRequest.attribute("xe", employeeInfo.getServerId());
            xmlRequest.attribute("p", employeeInfo.isPrimary());
            xmlRequest.endTag("e");
        }
    }

    public String getTagName() {
        return "wn";
    }

    public void handleResponse(XmlResponseElement element) {
        super.handleResponse(element);
        WorkOrderManager woManager = getContext().getWorkOrderManager();
        WorkOrder workOrder = woManager.getAnyWOByStorageId(getDependentWOStorageId());
        // The reply is applied in WO_CREATE mode and the order is stored before its child elements
        // are parsed.
        workOrder.updateFromXml(element, WorkOrder.WOResponseMode.WO_CREATE);
        woManager.updateWO(workOrder);
        // A fresh map is created for this reply and shared by every parseWoChild call over its
        // child elements.
        Map<Class<? extends WOChild>, List<Integer>> childIdsByClass = new HashMap<Class<? extends WOChild>, List<Integer>>();
        for (XmlResponseElement woChild : element.getChildren()) {
            woManager.parseWoChild(woChild, workOrder, childIdsByClass);
        }
    }

    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeMibetroParcelable(_data);
        parcelWriter.writeLong(_woCreationLocalTime);
    }


    public CreateWOMessage(StorageId dependentWOId, CreateWOData data) {
        super(dependentWOId);
        _data = data;
        // Creation time is fixed when the message is built, not when it is sent.
        _woCreationLocalTime = CurrentTimeProvider.currentLocalTime();
    }
}
