/*
 * Base for stored records that carry a local database id, a server-side id, a concurrency id and a
 * deleted flag, all persisted as ORMLite columns. Identity rests on the local and server ids:
 * equals, hashCode, getStorageId and isSameStorageId use only those two. The concurrency id and
 * deleted flag are only copied by set, printed by toString and, for the concurrency id, updated by
 * updateCommonFromXml.
 */
package com.mibetro.common.storage;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;

import java.util.Locale;

public abstract class ConcurrencyObject {
    public static final String XML_ATTRIBUTE_ID = "id";
    public static final String LOCAL_ID_FIELD = "localId";
    public static final String SERVER_ID_FIELD = "serverId";
    public static final String DELETED_FIELD = "deleted";

    /**
     * ORMLite fills this on insert because of generatedId; StorageId uses this column name when it
     * filters by local id.
     */
    @DatabaseField(generatedId = true, columnName = LOCAL_ID_FIELD)
    private int _localId;
    @DatabaseField(columnName = SERVER_ID_FIELD)
    private int _serverId; // server-side id
    @DatabaseField
    private int _concurrencyId;

    @DatabaseField(columnName = DELETED_FIELD)
    private boolean _deleted;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConcurrencyObject)) return false;

        ConcurrencyObject that = (ConcurrencyObject) o;

        // Two different subclasses with equal ids are never equal, and the concurrency id and
        // deleted flag are not compared.
        if (getClass() != o.getClass()) return false;
        if (_localId != that._localId) return false;
        if (_serverId != that._serverId) return false;

        return true;
    }

    public final int getConcurrencyId() {
        return _concurrencyId;
    }

    public String getIdXmlAttributeName() {
        return XML_ATTRIBUTE_ID;
    }

    public final int getLocalId() {
        return _localId;
    }

    public final int getServerId() {
        return _serverId;
    }

    /**
     * A set local id wins, so local id 4 with server id 9 yields a local StorageId of 4; with both
     * ids zero it throws.
     */
    public final StorageId getStorageId() {
        if (_localId != 0) {
            return StorageId.fromLocalId(_localId);
        } else if (_serverId != 0) {
            return StorageId.fromServerId(_serverId);
        }

        throw new IllegalStateException("Can't get storage ID of object without local and server IDs");
    }

    @Override
    public int hashCode() {
        int result;
        result = _localId;
        // Mixes only the ids that equals compares, e.g. local 2 and server 5 give 2*31+5 = 67.
        result = 31 * result + _serverId;
        return result;
    }

    public boolean isCreatedOnServer() {
        return _serverId > 0;
    }

    public final boolean isDeleted() {
        return _deleted;
    }


    /**
     * @param id to check
     * @return true if this object is the same as id
     */
    public final boolean isSameStorageId(StorageId id) {
        // Compares only the kind of id the StorageId names; a null id throws NullPointerException.
        if (id.isLocalId()) {
            return _localId == id.getId();
        } else {
            return _serverId == id.getId();
        }
    }

    public void set(ConcurrencyObject other) {
        _localId = other._localId;
        _concurrencyId = other._concurrencyId;
        _deleted = other._deleted;
        _serverId = other._serverId;
    }

    public final void setConcurrencyId(int concurrencyId) {
        _concurrencyId = concurrencyId;
    }

    public final void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    public void setLocalId(int localId) {
        _localId = localId;
    }

    public final void setServerId(int serverId) {
        _serverId = serverId;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{%s, localId=%s, serverId=%s, cid=%s, deleted=%s}", getClass().getSimpleName(), _localId, _serverId, _concurrencyId, _deleted);
    }

    public final void updateCommonFromXml(XmlResponseElement element) {
        // The attribute name comes from the overridable getIdXmlAttributeName, so a subclass can
        // read its server id from another attribute.
        _serverId = element.getIntAttribute(getIdXmlAttributeName());

        String cidStr = element.getAttributeValue("cid");
        // A missing cid keeps the current concurrency id; a non-numeric one makes parseInt throw
        // NumberFormatException.
        if (cidStr != null) {
            _concurrencyId = Integer.parseInt(cidStr);
        }
    }
}
