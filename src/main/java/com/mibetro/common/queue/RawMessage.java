/*
 * Stores one OfflineMessage as an ORMLite table row. The message constructor records the message's
 * simple class name and its dependent StorageId, split into a local-id or a server-id column. It
 * then keeps the message's serialized state as bytes. deserializeMessage turns those bytes back
 * into an OfflineMessage when the row is loaded.
 */
package com.mibetro.common.queue;

import com.mibetro.common.serialization.SerializationUtils;
import com.mibetro.common.storage.StorageId;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RawMessage {

    /**
     * Public column names used by the annotations below, so code outside this class can refer to
     * the same columns.
     */
    public static final String ID_FIELD = "id";

    public static final String DEPENDENT_LOCAL_ID_FIELD = "dependWOLocalId";
    public static final String DEPENDENT_SERVER_ID_FIELD = "dependWOServerId";

    /**
     * The database assigns this on insert, so it stays null for a row that has not been saved yet.
     */
    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    private Integer _id;

    @DatabaseField
    private String _messageClassName;

    /**
     * A value of 0 means no dependency of this kind; after the message constructor, at most one of
     * the two dependency columns is nonzero.
     */
    @DatabaseField(columnName = DEPENDENT_LOCAL_ID_FIELD)
    private int _dependentWOLocalId;

    @DatabaseField(columnName = DEPENDENT_SERVER_ID_FIELD)
    private int _dependentWOServerId;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private byte[] _data;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows back.
     */
    public RawMessage() {
    }

    public OfflineMessage deserializeMessage() {
        // If the stored state is not an OfflineMessage, the cast fails with ClassCastException.
        return (OfflineMessage) SerializationUtils.getParcelableFromState(_data);
    }

    @Override
    public String toString() {
        // A dependency id of 0 is left out of the text, so a message with no dependency shows only
        // id and class name.
        return "RawMessage{" +
                "_id=" + _id +
                ", _messageClassName='" + _messageClassName + '\'' +
                (_dependentWOServerId != 0 ? ", _dependentWOServerId=" + _dependentWOServerId : "") +
                (_dependentWOLocalId != 0 ? ", _dependentWOLocalId=" + _dependentWOLocalId : "") +
                '}';
    }

    public RawMessage(OfflineMessage message) {
        if (message == null) throw new IllegalArgumentException("message is null");
        // Only the simple name is kept, without the package, so two classes with the same simple
        // name in different packages store the same value.
        _messageClassName = message.getClass().getSimpleName();
        StorageId dependentWOStorageId = message.getDependentWOStorageId();
        if (dependentWOStorageId != null) {
            // Local and server ids go to separate columns, so a query on one column never matches
            // an id from the other kind.
            if (dependentWOStorageId.isLocalId()) {
                _dependentWOLocalId = dependentWOStorageId.getId();
            } else {
                _dependentWOServerId = dependentWOStorageId.getId();
            }
        }
        _data = SerializationUtils.getParcelableState(message);
    }
}
