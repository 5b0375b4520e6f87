/*
 * Online list data source built from a message class alone: each request creates a new message
 * from the stored class, so no subclass is needed. The class object is written to the parcel after
 * all base state and read back from the same place.
 */
package com.mibetro.common.ui.datasources.list;

import com.mibetro.common.Tools;
import com.mibetro.common.messages.BaseOnlineListMessage;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class SimpleOnlineListDataSource<T extends OnlineListDataObject, MessageT extends BaseOnlineListMessage<T>>
        extends BaseOnlineListDataSource<T, MessageT> {
    /**
     * The message type Tools.newPrivateInstance creates for every request; it is the only state
     * this class adds to the base.
     */
    private Class<MessageT> _messageClazz;

    //---------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------
    public SimpleOnlineListDataSource(Class<MessageT> cls) {
        _messageClazz = cls;
    }

    public final MessageT createMessage() {
        return Tools.newPrivateInstance(_messageClazz);
    }

    //---------------------------------------------------------------------------
    //	Parcelable
    //---------------------------------------------------------------------------
    public SimpleOnlineListDataSource(ParcelReader reader) {
        super(reader);
        // Read after super(reader) because writeToParcel writes it after the base fields.
        _messageClazz = reader.readSerializedClassObject();
    }

    @Override
    public void writeToParcel(ParcelWriter writer) {
        super.writeToParcel(writer);
        writer.writeSerializedClassObject(_messageClazz);
    }

}
