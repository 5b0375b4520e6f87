/*
 * Sends a WONote change under tag "n". As an upload with chunks, it can carry chunk information
 * set after construction. fillUpdateXml writes the server time, text and both type codes, then
 * lets the chunk info add its own attributes under "m" when it is present. The chunk info is also
 * written to and read back from the parcel, so it survives a round-trip.
 */
package com.mibetro.wo;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.messages.chunks.ChunksInfo;
import com.mibetro.common.messages.chunks.UploadMessageWithChunks;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.data.Operation;

public class WONoteMessage extends WOChildUpdateMessage<WONote> implements UploadMessageWithChunks {
    private ChunksInfo _chunksInfo;

    private WONoteMessage(ParcelReader reader) {
        super(reader);
        _chunksInfo = (ChunksInfo) reader.readSerializable();
    }

    public WONoteMessage(final Operation operation, final WONote note) {
        super(operation, note, WONote.class, "n");
    }

    @Override
    public void setChunksInfo(ChunksInfo chunksInfo) {
        _chunksInfo = chunksInfo;
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeSerializable(_chunksInfo);
    }

    @Override
    public void fillUpdateXml(final WONote note, final XmlRequest request) {
        request.attributeServerTime("d", note.getServerTime());    // "d" - adds server timestamp
        request.attribute("n", note.getNoteText());
        request.attribute("t", note.getNoteType().toString());
        request.attribute("mt", note.getMediaType().toString());
        if (_chunksInfo != null) {
            _chunksInfo.fillRequest6x(request, "m");
        } // if
    }

    @Override
    public void onHandleResponse(XmlResponseElement responseElem, WONote note, WorkOrder wo) {
        super.onHandleResponse(responseElem, note, wo);
        // For non-text notes, a text value from the server replaces the local text, and a missing
        // attribute keeps it. Text notes are never overwritten here.
        if (note.getMediaType() != WONote.MediaType.TEXT) {
            if (responseElem.getAttributeValue("n") != null) {
                note.setNoteText(responseElem.getAttributeValue("n"));
            }
        }
    }

}
