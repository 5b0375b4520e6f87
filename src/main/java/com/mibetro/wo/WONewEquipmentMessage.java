/*
 * Sends a new equipment record for a work order, with its model id, name and attribute values, and
 * attaches the server's new equipment id to that order. fillRequest and handleResponse both look
 * the order up again by the stored storage id, so it must still be found at each step. The
 * returned id and optional concurrency id are written onto the order before updateWO persists it.
 */
package com.mibetro.wo;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseSingleMessage;
import com.mibetro.common.storage.StorageId;
import com.mibetro.ui.wo.equipment.BaseWOEquipmentActivity;

import java.util.ArrayList;

public class WONewEquipmentMessage extends BaseSingleMessage {
    private final StorageId _storageId;
    private final int _modelId;
    private final String _equipmentName;
    private final ArrayList<BaseWOEquipmentActivity.AttributeDataHolder> _attributes;

    public WONewEquipmentMessage(final StorageId workOrderStorageId, final int modelId, final String name, final ArrayList<BaseWOEquipmentActivity.AttributeDataHolder> attributes) {
        super(workOrderStorageId);
        _storageId = workOrderStorageId;
        _modelId = modelId;
        _equipmentName = name;
        _attributes = attributes;
    }

    @Override
    public void fillRequest(final XmlRequest xml) {
        // The server id is read when the request is built, not when the message was created.
        xml.attribute("xw", getContext().getWorkOrderManager().getAnyWOByStorageId(_storageId).getServerId());
        xml.attribute("xm", _modelId);
        xml.attribute("d", _equipmentName);
        for (BaseWOEquipmentActivity.AttributeDataHolder attribute : _attributes) {
            // One "ai" child per attribute, carrying its metadata id and value. An empty list
            // sends none.
            xml.startTag("ai");
            xml.attribute("xa", attribute.getMetaDataId());
            xml.attribute("v", attribute.getValue());
            xml.endTag("ai");
        }
    }

    @Override
    public String getTagName() {
        return "ueq";
    }

    @Override
    public void handleResponse(final XmlResponseElement response) {
        super.handleResponse(response);
        final int assetId = response.getIntAttribute("id");
        final String concId = response.getAttributeValue("cid");
        WorkOrderManager workOrderManager = getContext().getWorkOrderManager();
        final WorkOrder wo = workOrderManager.getAnyWOByStorageId(_storageId);
        wo.setEquipmentId(assetId);
        wo.setEquipment(_equipmentName);
        // Integer.parseInt throws NumberFormatException on a non-numeric cid. An empty or missing
        // cid leaves the concurrency id unchanged.
        if (!Tools.isEmpty(concId)) {
            wo.setConcurrencyId(Integer.parseInt(concId));
        }
        workOrderManager.updateWO(wo);
    }
}
