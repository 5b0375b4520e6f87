/*
 * Base for single messages that can be stored in the offline queue; its parcel constructor and
 * writeToParcel only pass the dependent work order ID through the parent.
 */
package com.mibetro.common.queue;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

public abstract class BaseOfflineMessage extends BaseSingleMessage implements OfflineMessage {

    public BaseOfflineMessage(ParcelReader reader) {
        super(reader);
    }

    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
    }

    public BaseOfflineMessage(StorageId dependentWOStorageId) {
        super(dependentWOStorageId);
    }
}
