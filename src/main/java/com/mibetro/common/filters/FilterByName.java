/*
 * Sends a name pattern in one configurable attribute, but only when the pattern is non-empty. It
 * parcels the attribute name and then the pattern.
 */
package com.mibetro.common.filters;

import com.mibetro.common.Tools;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class FilterByName extends SingleAttributeMessageFilter {
    private String _pattern;
    public static final String DEFAULT_XML_ATTRIBUTE = "p";

    public FilterByName(String pattern, String xmlAttributeName) {
        super(xmlAttributeName);
        _pattern = pattern;
    }

    public String getPattern() {
        return _pattern;
    }

    /**
     * The pattern may change after construction; toXml uses the value current at each call.
     */
    public void setPattern(String pattern) {
        _pattern = pattern;
    }

    @Override
    public void toXml(BaseContext context, XmlRequest xmlObject) {
        // A pattern that Tools.isEmpty rejects adds no attribute to the request.
        if (!Tools.isEmpty(_pattern)) {
            xmlObject.attribute(getXmlAttributeName(), _pattern);
        }
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        super.writeToParcel(parcelWriter);

        parcelWriter.writeString(_pattern);
    }

    /**
     * The superclass reads the attribute name first; the pattern string follows, in
     * writeToParcel's order.
     */
    private FilterByName(ParcelReader reader) {
        super(reader);
        _pattern = reader.readString();
    }
}
