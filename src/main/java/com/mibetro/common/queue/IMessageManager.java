package com.mibetro.common.queue;

/**
 * Sends messages to the server: offline messages through the stored queue, online ones at once.
 */
public interface IMessageManager extends MessageSender {

    /**
     * Stores the message in the queue; the queue sends it in the background.
     */
    void sendMessage(OfflineMessage message);

    /**
     * True when no message waits in the queue.
     */
    boolean isEmpty();

    /**
     * Asks the queue to send its waiting messages now.
     */
    void wakeUp();
}
