/*
 * Offline "dc" request asking for one kind of cached data to be cleared. The cache type always
 * sends its character, and it sends the server id only for types that include one. The message is
 * parcelled so it can wait in the offline queue.
 */
package com.mibetro.common.messages;

import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.queue.BaseOfflineMessage;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.StorageId;

public class RmsCleanupMessage extends BaseOfflineMessage {
    /**
     * WoDetails sends its id along with the type; WoList sends only the type, so its server id is
     * ignored.
     */
    public static enum CacheType {
        WoDetails('w', true),
        WoList('l', false),;

        public final char requestTypeChar;
        public final boolean includesId;

        CacheType(char requestTypeChar, boolean containsId) {
            this.requestTypeChar = requestTypeChar;
            includesId = containsId;
        }
    }

    private final int _serverId;

    private final CacheType _type;

    public RmsCleanupMessage(CacheType type, int serverId) {
        // The cast picks the StorageId constructor over the ParcelReader one, which a bare null
        // would make ambiguous.
        super((StorageId) null);
        _serverId = serverId;
        _type = type;
    }

    @Override
    public void fillRequest(XmlRequest request) {
        request.attribute("t", _type.requestTypeChar);
        if (_type.includesId) {
            request.attribute("id", _serverId);
        }
    }

    public static RmsCleanupMessage createForWo(int serverId) {
        return new RmsCleanupMessage(RmsCleanupMessage.CacheType.WoDetails, serverId);
    }

    @Override
    public String getTagName() {
        return "dc";
    }

    public void writeToParcel(ParcelWriter out) {
        super.writeToParcel(out);
        out.writeSerializable(_type);
        out.writeInt(_serverId);
    }

    /**
     * Reads type then id, matching writeToParcel; the base class part comes first on both sides.
     */
    public RmsCleanupMessage(ParcelReader in) {
        super(in);
        _type = (CacheType) in.readSerializable();
        _serverId = in.readInt();
    }
}
