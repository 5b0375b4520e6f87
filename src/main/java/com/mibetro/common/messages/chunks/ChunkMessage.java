/*
 * Offline "uc" request carrying one slice of a larger binary, tagged with the sequence id that all
 * slices of that upload share. Instances are created by the upload helper and parcelled so they
 * survive in the offline queue.
 */
package com.mibetro.common.messages.chunks;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

public class ChunkMessage extends BaseOfflineMessage {
    /**
     * Largest slice in bytes; the upload helper splits data into pieces of this size.
     */
    public static final int CHUNK_SIZE = 60000;
    private final String _sequenceId;
    private final int _index;
    private final byte[] _chunk;

    public ChunkMessage(StorageId ownerId, String sequenceId, int index, byte[] chunk) {
        super(ownerId);
        _sequenceId = sequenceId;
        _index = index;
        _chunk = chunk;
    }

    @Override
    public void fillRequest(XmlRequest request) {
        request.attribute("sid", _sequenceId);
        // The index is zero-based but the wire number is one-based: index 0 is sent as n=1 and,
        // being the first slice, also carries r="1".
        request.attribute("n", _index + 1);
        if (_index == 0) {
            request.attribute("r", "1");
        }
        request.setBinary(_chunk);
    }

    @Override
    public String getTagName() {
        return "uc";
    }

    public void writeToParcel(ParcelWriter out) {
        super.writeToParcel(out);
        out.writeString(_sequenceId);
        out.writeInt(_index);
        out.writeSerializable(_chunk);
    }

    /**
     * Field order must match writeToParcel: sequence id, index, then the bytes.
     */
    private ChunkMessage(ParcelReader in) {
        super(in);
        _sequenceId = in.readString();
        _index = in.readInt();
        _chunk = (byte[]) in.readSerializable();
    }
}
