/*
 * Batch of offline messages that can itself be queued. It writes the error description first and
 * then the typed child list, and reads them back in that order.
 */
package com.mibetro.common.queue;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class OfflineBatchMessage extends GenericBatchMessage<OfflineMessage> implements OfflineMessage {

    public OfflineBatchMessage() {
    }

    private OfflineBatchMessage(ParcelReader reader) {
        super(reader);
        _messages = reader.readTypedList();
    }

    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeTypedList(_messages);
    }
}
