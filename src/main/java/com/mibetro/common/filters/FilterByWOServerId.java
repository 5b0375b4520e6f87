/*
 * Resolves a stored work order to its server id while the request is being built, and sends that
 * id in one attribute ("xw" by default). Only the StorageId is parceled, so the server id is
 * looked up again on every toXml call.
 */
package com.mibetro.common.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.common.storage.StorageId;

public class FilterByWOServerId extends SingleAttributeMessageFilter {
    private StorageId _woId;

    public FilterByWOServerId(String xmlAttributeName, StorageId woId) {
        super(xmlAttributeName);
        _woId = woId;
    }

    public FilterByWOServerId(StorageId woId) {
        this(DEFAULT_WO_ID_ATTRIBUTE, woId);
    }

    public static final String DEFAULT_WO_ID_ATTRIBUTE = "xw";

    @Override
    public void toXml(BaseContext context, XmlRequest xmlRequest) {
        // The work order manager must find a work order for _woId here, because co is dereferenced
        // directly on the next line.
        ConcurrencyObject co = context.getWorkOrderManager().getAnyWOByStorageId(_woId);
        xmlRequest.attribute(getXmlAttributeName(), co.getServerId());
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeSerializable(_woId);
    }

    /**
     * Reads the attribute name through the superclass, then the serializable StorageId, in the
     * order they were written.
     */
    public FilterByWOServerId(ParcelReader reader) {
        super(reader);
        _woId = (StorageId)reader.readSerializable();
    }
}
