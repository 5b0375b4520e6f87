/*
 * Splits binary data, given as a byte array or a stream, into ChunkMessages and queues each one on
 * the message manager, then reports the chunk count as ChunksInfo. The sendMessageWithChunks
 * methods attach that info to the owning upload message and queue it only after all of its chunks,
 * so the chunks are queued before the message that refers to them.
 */
package com.mibetro.common.messages.chunks;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.queue.IMessageManager;
import com.mibetro.common.storage.StorageId;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for sending chunks.
 */
public class ChunksUploadHelper {
    private static final String TAG = "ChunksUploadHelper";
    private final IMessageManager _messageManager;

    public ChunksUploadHelper(IMessageManager messageManager) {
        _messageManager = messageManager;
    }

    /**
     * Array path: the chunk count is known up front, so every slice is cut from the array by
     * offset.
     */
    private ChunksInfo sendChunks(String sequenceId, StorageId ownerId, byte[] binary, KnownMimeType mimeType) {
        Log.d(TAG, "Binary Length = " + binary.length);
        // Rounds up: 130000 bytes gives 129999/60000+1 = 3 chunks; exactly 60000 gives 1.
        final int chunksAmount = (binary.length - 1) / ChunkMessage.CHUNK_SIZE + 1;
        Log.d(TAG, "Chunks Amount = " + chunksAmount);
        for (int i = 0; i < chunksAmount; i++) {
            // Only the last slice can be shorter: for 130000 bytes the sizes are 60000, 60000 and
            // 10000.
            final int chunkSize = (i == chunksAmount - 1) ? binary.length - i * ChunkMessage.CHUNK_SIZE : ChunkMessage.CHUNK_SIZE;
            final byte[] chunk = new byte[chunkSize];
            System.arraycopy(binary, i * ChunkMessage.CHUNK_SIZE, chunk, 0, chunkSize);
            final ChunkMessage cm = new ChunkMessage(ownerId, sequenceId, i, chunk);
            _messageManager.sendMessage(cm);
        }
        return new ChunksInfo(chunksAmount, sequenceId, mimeType);
    }

    public void sendMessageWithChunks(UploadMessageWithChunks messageWithTag, byte[] binary, String sequenceId, KnownMimeType mimeType) {
        // Chunks are owned by the message's dependent storage id, so they are tied to the same
        // record as the message.
        messageWithTag.setChunksInfo(sendChunks(sequenceId, messageWithTag.getDependentWOStorageId(), binary,mimeType));
        _messageManager.sendMessage(messageWithTag);
    }

    public void sendMessageWithChunks(UploadMessageWithChunks messageWithTag, InputStream binary, String sequenceId, KnownMimeType mimeType) throws IOException {
        messageWithTag.setChunksInfo(sendChunks(sequenceId, messageWithTag.getDependentWOStorageId(), binary,mimeType));
        _messageManager.sendMessage(messageWithTag);
    }

    /**
     * Stream path: the length is not known up front, so it reads up to CHUNK_SIZE bytes at a time
     * until a read returns nothing. A stream that yields no bytes at all raises
     * IllegalArgumentException, and any chunks queued before an IOException stay queued.
     */
    public ChunksInfo sendChunks(String sequenceId, StorageId ownerId, InputStream binary, KnownMimeType mimeType) throws IOException {
        Log.logMemory("ChunksUploadHelper","Start creation chunks. Available =  " + binary.available() + " bytes.");
        int i = 0;
        int chunksSize = 0;
        while (true) {
            final byte[] chunk = Tools.readFromStream(binary, ChunkMessage.CHUNK_SIZE);
            if (chunk.length == 0) {
                Log.logMemory("ChunksUploadHelper","Created " + i + " chunks of totally " + chunksSize + " bytes.");
                if (i == 0) {
                    throw new IllegalArgumentException("data stream was empty");
                }
                return new ChunksInfo(i, sequenceId, mimeType);
            }
            chunksSize += chunk.length;
            final ChunkMessage cm = new ChunkMessage(ownerId, sequenceId, i, chunk);
            _messageManager.sendMessage(cm);
            // Logs chunks 0, 5, 10 and so on, to limit log output on large uploads.
            if(i % 5 == 0) {
                Log.i(TAG,"Creating chunk #" + i);
            }
            i++;
        }
    }

}
