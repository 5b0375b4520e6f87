/*
 * Request mode is Full when the message was built with forceFull or when the WorkOrder table is
 * empty, and ChangesOnly otherwise. In handleResponse, each child element updates the existing
 * order found by server id, or a new one, and then marks it deleted or not full before saving it.
 * The mode echoed back by the server decides whether orders missing from the reply are then
 * removed. _forceFull survives a parcel round-trip through writeToParcel and the private reader
 * constructor.
 */
package com.mibetro.wo;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.queue.RequestMode;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

import java.util.ArrayList;

/**
 * Fetches the list of work orders and stores the changes in the database.
 */
public class WOListMessage extends BaseOfflineMessage {
    private final boolean _forceFull;

    /**
     * Reads in the same order writeToParcel writes: base fields first, then the flag.
     */
    private WOListMessage(final ParcelReader reader) {
        super(reader);
        _forceFull = reader.readBool();
    }

    public WOListMessage() {
        this(false);
    }

    public WOListMessage(final boolean forceFull) {
        super((StorageId) null);
        _forceFull = forceFull;
    }

    private RequestMode getRequestMode() {
        if (_forceFull) {
            return RequestMode.Full;
        }
        // If we have no WO's at all, fetch full work order list
        //noinspection RedundantIfStatement
        if (getContext().getDBHelper().getDaoWrapper(WorkOrder.class).countOf() != 0) {
            return RequestMode.ChangesOnly;
        } else {
            return RequestMode.Full;
        }
    }

    @Override
    public void fillRequest(XmlRequest request) {
        request.addRm(getRequestMode());
    }

    @Override
    public String getTagName() {
        return "wl";
    }

    @Override
    public void handleResponse(XmlResponseElement response) {
        super.handleResponse(response);
        WorkOrderManager workOrderManager = getContext().getWorkOrderManager();
        // Cleanup follows the mode the server sent back, not the one getRequestMode chose.
        RequestMode mode = response.getRm();
        final ArrayList<Integer> fullUpdatedWorkOrders = new ArrayList<>();

        for (XmlResponseElement wosResponse : response.getChildren()) {
            int workOrderId = wosResponse.getIntAttribute("id");
            final String rs = wosResponse.getAttributeValue("rs");  // response state : "d" - deleted
            WorkOrder order = workOrderManager.getAnyWOByStorageId(StorageId.fromServerId(workOrderId));
            if (order == null) {
                Log.i(TAG, "Creating WO " + workOrderId);
                order = new WorkOrder();
            }
            // The order is filled from the element even when it is about to be marked deleted, so
            // a newly created order still gets its fields before it is saved.
            order.updateFromXml(wosResponse, WorkOrder.WOResponseMode.WO_LIST);
            // Only the literal "d" means deleted. Any other value, or no attribute at all, is
            // treated as a live order.
            if ("d".equals(rs)) {
                // deleted WO - mark it deleted
                Log.i(TAG, "Deleting WO " + workOrderId);
                order.setDeleted(true);
            } else { // not deleted, but can have changes - save to database
                order.setNotFull();
                // On a full reply, removeNonMyWorkWOs receives these ids. Deleted orders are never
                // added to the list.
                fullUpdatedWorkOrders.add(workOrderId);
            }
            workOrderManager.saveWorkOrderToDB(order);
        } // for wo-s
        if (mode.isFull()) {
            workOrderManager.removeNonMyWorkWOs(fullUpdatedWorkOrders);
        }
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeBool(_forceFull);
    }
}
