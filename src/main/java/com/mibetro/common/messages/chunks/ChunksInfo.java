/*
 * Records how many chunks an upload was split into, under which sequence id and with which media
 * type, and writes them onto the request that owns those chunks.
 */
package com.mibetro.common.messages.chunks;

import com.mibetro.common.jcservice.XmlRequest;

import java.io.Serializable;

public class ChunksInfo implements Serializable {

    private final int _chunksAmount;
    private final String _sequenceId;
    private final KnownMimeType _mimeType;

    public ChunksInfo(int chunksAmount, String sequenceId, KnownMimeType mimeType) {
        _chunksAmount = chunksAmount;
        _sequenceId = sequenceId;
        _mimeType = mimeType;
    }
    /**
     * Older request form: besides id and count, it sends the MIME string under a key the caller
     * chooses.
     */
    public void fillRequest6x(XmlRequest request, String mimeTypeKey) {
        request.attribute("sid", _sequenceId);
        request.attribute("ssz", _chunksAmount);
        request.attribute(mimeTypeKey, _mimeType.getStringValue());

    }

    /**
     * Newer request form: only id and count, with no media type.
     */
    public void fillRequest7x(XmlRequest request) {
        request.attribute("sid", _sequenceId);
        request.attribute("ssz", _chunksAmount);
    }    

}
