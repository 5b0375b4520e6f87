/*
 * Queues one insert, update or delete of a work-order child for the server. Only the operation,
 * the child's local id, its class and the tag name are kept and parcelled. fillRequest and
 * handleResponse therefore each reload the child through the work order manager and see its
 * current state. After the server answers, onHandleResponse copies ids back, the child is deleted
 * or saved, and the parent work order is saved.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.data.Operation;

public abstract class WOChildUpdateMessage<T extends WOChild> extends BaseOfflineMessage {

    private final Operation _operation;
    private final int _childLocalId;
    private final Class<T> _clazz;
    private final String _tagName;

    public WOChildUpdateMessage(Operation operation, T child, Class<T> clazz, String tagName) {
        // The child must already have its work order set, because that work order's storage id is
        // what the base message is built from.
        super(child.getWorkOrder().getStorageId());
        _operation = operation;
        _childLocalId = child.getLocalId();
        _clazz = clazz;
        _tagName = tagName;
    }

    @SuppressWarnings("unchecked")
    public WOChildUpdateMessage(ParcelReader parcelWriter) {
        // Reads in the order writeToParcel writes: operation, child local id, class, tag name.
        super(parcelWriter);
        _operation = (Operation) parcelWriter.readSerializable();
        _childLocalId = parcelWriter.readInt();
        _clazz = (Class<T>) parcelWriter.readSerializedClassObject();
        _tagName = parcelWriter.readString();
    }

    public Operation getOperation() {
        return _operation;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void fillRequest(XmlRequest xmlRequest) {
        //Load wo with 'changed' child and send all it's data to the server
        T child = getContext()
                .getWorkOrderManager()
                .loadWOChildByLocalId(_childLocalId, _clazz);

        WorkOrder wo = child.getWorkOrder();

        xmlRequest.addRs(_operation);
        xmlRequest.attribute("pid", wo.getServerId());
        // A child being inserted has no server id yet, so its negated local id is sent instead;
        // local id 7 goes out as -7.
        xmlRequest.attribute("id", (_operation != Operation.INSERT ? child.getServerId() : -child.getLocalId()));
        xmlRequest.attribute("cid", child.getConcurrencyId());

        // fillAllOperationsXml runs for every operation, including DELETE, whereas fillUpdateXml
        // is skipped for deletes.
        fillAllOperationsXml(child, xmlRequest);
        if (_operation != Operation.DELETE) {
            fillUpdateXml(child, xmlRequest);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void handleResponse(XmlResponseElement responseElement) {
        super.handleResponse(responseElement);

        WorkOrderManager manager = getContext().getWorkOrderManager();
        T child = manager.loadWOChildByLocalId(_childLocalId, _clazz);
        WorkOrder wo = child.getWorkOrder();

        // Runs before the save, so an inserted child is stored with the server id and concurrency
        // id taken from the response.
        onHandleResponse(responseElement, child, wo);
        if (_operation == Operation.DELETE) {
            manager.deleteWOChildFromDB(child, _clazz);
        } else {
            manager.saveWOChildToDB(child, _clazz);
        }
        // The parent work order is saved after the child on every operation.
        manager.saveWorkOrderToDB(wo);
    }

    @Override
    public final String getTagName() {
        return _tagName;
    }

    public void onHandleResponse(XmlResponseElement responseElement, T child, WorkOrder workOrder) {
        if (_operation == Operation.INSERT) {
            child.setServerId(responseElement.getIntAttribute("id"));
        }
        if (_operation != Operation.DELETE) {
            // A missing cid attribute stores 0.
            child.setConcurrencyId(responseElement.getIntAttribute("cid", 0));
        }
    }

    public void fillAllOperationsXml(T child, XmlRequest request) {
    }

    public abstract void fillUpdateXml(T child, XmlRequest request);

    @Override
    public void writeToParcel(ParcelWriter parcelFrom) {
        super.writeToParcel(parcelFrom);
        parcelFrom.writeSerializable(_operation);
        parcelFrom.writeInt(_childLocalId);
        parcelFrom.writeSerializedClassObject(_clazz);
        parcelFrom.writeString(_tagName);
    }

}
