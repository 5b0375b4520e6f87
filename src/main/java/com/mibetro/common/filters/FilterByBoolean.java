/*
 * Sends one boolean value as a named request attribute. It parcels the attribute name before the
 * value, and the reading constructor reads them back in that same order.
 */
package com.mibetro.common.filters;

import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class FilterByBoolean extends SingleAttributeMessageFilter {
    private boolean _value;

    public FilterByBoolean(String xmlAttributeName, boolean value) {
        super(xmlAttributeName);
        _value = value;
    }

    @Override
    public void toXml(BaseContext context, XmlRequest xmlObject) {
        xmlObject.attribute(getXmlAttributeName(), _value);
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeBool(_value);
    }

    /**
     * The superclass reads the attribute name first, then the boolean follows, mirroring
     * writeToParcel; reading in any other order would misread the stream.
     */
    private FilterByBoolean(ParcelReader reader) {
        super(reader);
        _value = reader.readBool();
    }
}
