/*
 * Sends a parent server id in one attribute and skips it when the id is zero. It parcels the
 * attribute name and then the id.
 */
package com.mibetro.common.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class FilterByParentServerId extends SingleAttributeMessageFilter {
    private int _serverId = 0;

    public FilterByParentServerId(String xmlAttribute, int serverId) {
        super(xmlAttribute);
        _serverId = serverId;
    }

    @Override
    public void toXml(BaseContext context, XmlRequest xmlObject) {
        // Zero counts as no id: a filter built with 0 adds nothing to the request.
        if (_serverId != 0) {
            xmlObject.attribute(getXmlAttributeName(), _serverId);
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeInt(_serverId);
    }

    /**
     * Reads the name through the superclass, then the int, matching the write order.
     */
    private FilterByParentServerId(ParcelReader parcelReader) {
        super(parcelReader);
        _serverId = parcelReader.readInt();
    }
}
