package com.mibetro.common.messages.chunks;

import com.mibetro.common.queue.OfflineMessage;

/**
 * An offline message whose binary data is sent ahead in chunk messages; it is told which chunks
 * belong to it before it is queued.
 */
public interface UploadMessageWithChunks extends OfflineMessage {

    void setChunksInfo(ChunksInfo chunksInfo);
}
