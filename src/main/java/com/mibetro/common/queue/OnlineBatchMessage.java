package com.mibetro.common.queue;

/**
 * Batch of messages sent online in one request; unlike OfflineBatchMessage it is never stored in
 * the queue.
 */
public class OnlineBatchMessage extends GenericBatchMessage<Message> {

    public OnlineBatchMessage() {
    }
}
