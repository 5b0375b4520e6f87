/*
 * Single message tied to at most one work order, whose storage ID is fixed at construction and
 * round-trips through a parcel. It builds user-facing error text that names that work order. By
 * default it only checks that the reply starts with its own tag.
 */
package com.mibetro.common.queue;

import com.mibetro.common.Log;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

public abstract class BaseSingleMessage extends BaseMessage {

    /**
     * Null when the message depends on no work order.
     */
    private final StorageId _dependentWOStorageId;


    public BaseSingleMessage() {
        this((StorageId)null);
    }

    public BaseSingleMessage(StorageId dependentWOStorageId) {
        _dependentWOStorageId = dependentWOStorageId;
    }

    public BaseSingleMessage(ParcelReader reader) {
        // Must read the same single serializable that writeToParcel writes.
        _dependentWOStorageId = (StorageId) reader.readSerializable();
    }

    @Override
    public final StorageId getDependentWOStorageId() {
        return _dependentWOStorageId;
    }

    public String getErrorDescription(ServerFailureException e) {
        String woPrompt = "";
        StorageId woStorageId = getDependentWOStorageId();
        if (woStorageId != null) {
            String number = getContext().getWorkOrderManager().getAnyWOByStorageId(woStorageId).getNumber();
            woPrompt = new TerminologyString("%s %s", new Object[] {TerminologyValues.WORK_ORDER, number}).toString();
        }
        if (e == null) {
            // With a null exception the text is "Unexpected error", followed by the work order
            // prompt when one is linked.
            return woStorageId != null ? "Unexpected error for " + woPrompt : "Unexpected error";
        }
        Log.d(TAG, woPrompt);
        Log.d(TAG, e.getCodeDescription(woPrompt));
        return e.getCodeDescription(woPrompt);
    }

    @Override
    public void handleResponse(XmlResponseElement element) {
        // Subclasses that read reply content override this; here a mismatched tag is the only
        // check.
        element.requireStartTag(getTagName());
    }

    public void writeToParcel(ParcelWriter writer) {
        writer.writeSerializable(_dependentWOStorageId);
    }

    public boolean shouldForceSecure() {
        return true;
    }
}
