/*
 * Value that names one stored record either by its local id or by its server id, and turns that
 * choice into an equality condition on the matching ConcurrencyObject column.
 */
package com.mibetro.common.storage;

import com.mibetro.common.persistence.StatementBuilder;
import com.mibetro.common.persistence.Where;

import java.io.Serializable;

public class StorageId implements Serializable {
    private int _id;
    private boolean _isLocalId;

    public StorageId(int id, boolean isLocalId) {
        _id = id;
        _isLocalId = isLocalId;
    }

    public static StorageId fromLocalId(int id) {
        return new StorageId(id, true);
    }

    public static StorageId fromServerId(int id) {
        return new StorageId(id, false);
    }

    public void addToStatementBuilder(StatementBuilder statementBuilder) {
        addToWhere(statementBuilder.andWhere());
    }

    public void addToWhere(Where where) {
        // Local ids filter the localId column and server ids the serverId column, so the same
        // number can match different rows.
        String idFieldName = _isLocalId ? ConcurrencyObject.LOCAL_ID_FIELD : ConcurrencyObject.SERVER_ID_FIELD;
        where.eq(idFieldName, _id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (!(o instanceof StorageId)) return false;

        StorageId storageId = (StorageId) o;

        if (_id != storageId._id) return false;
        if (_isLocalId != storageId._isLocalId) return false;

        return true;
    }

    public int getId() {
        return _id;
    }

    @Override
    public int hashCode() {
        int result;
        // Negating local ids keeps local and server ids with the same number apart, e.g. local 7
        // hashes to -7 and server 7 to 7; both kinds of id 0 hash to 0 yet stay unequal.
        result = _id * (_isLocalId ? -1:1);
        return result;
    }

    public boolean isLocalId() {
        return _isLocalId;
    }

    public boolean isServerId() {
        return !_isLocalId;
    }

    @Override
    public String toString() {
        return "StorageId{" +
                "_id=" + _id +
                ", _isLocalId=" + _isLocalId +
                '}';
    }
}
