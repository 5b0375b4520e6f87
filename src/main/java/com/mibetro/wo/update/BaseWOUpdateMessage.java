/*
 * Common base for offline work-order update messages, sent under the "uwm" tag and keyed by the
 * StorageId of the work order they change. When the request is built, the work order is looked up
 * by that id, and its server id and concurrency id are attached. When a response carries a new
 * concurrency id, it is stored on the work order and saved, so the next update sends the current
 * value.
 */
package com.mibetro.wo.update;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.wo.WorkOrder;

public abstract class BaseWOUpdateMessage extends BaseOfflineMessage {

    protected final StorageId _storageId;

    /**
     * Parent fields are read first and then the StorageId, matching the order in writeToParcel.
     */
    public BaseWOUpdateMessage(ParcelReader parcelReader) {
        super(parcelReader);
        _storageId = (StorageId)parcelReader.readSerializable();
    }

    @Override
    public void fillRequest(XmlRequest request) {
        final WorkOrder wo = getContext().getWorkOrderManager().getAnyWOByStorageId(_storageId);
        request.attribute("id", wo.getServerId());
        request.attribute("cid", wo.getConcurrencyId());
    }

    @Override
    public String getTagName() {
        return "uwm";
    }

    @Override
    public void handleResponse(XmlResponseElement element) {
        super.handleResponse(element);
        String cidString = element.getAttributeValue("cid");
        if (!Tools.isEmpty(cidString)) {
            final WorkOrder wo = getContext().getWorkOrderManager().getAnyWOByStorageId(_storageId);
            wo.setConcurrencyId(Integer.parseInt(cidString));
            getContext().getWorkOrderManager().updateWO(wo);
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);
        parcelWriter.writeSerializable(_storageId);
    }

    public BaseWOUpdateMessage(StorageId idPrimary, StorageId storageId) {
        super(idPrimary);
        _storageId = storageId;
    }
}
