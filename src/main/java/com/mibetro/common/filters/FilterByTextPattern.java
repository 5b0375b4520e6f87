/*
 * Sends a non-empty text pattern in one attribute, which is "p" unless the caller names another.
 * It parcels the attribute name and then the pattern.
 */
package com.mibetro.common.filters;

import com.mibetro.common.Tools;
import com.mibetro.common.core.BaseContext;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public class FilterByTextPattern extends SingleAttributeMessageFilter {
    private String _pattern;

    public FilterByTextPattern(String xmlAttributeName, String pattern) {
        super(xmlAttributeName);
        _pattern = pattern;
    }

    public FilterByTextPattern(String pattern) {
        // The single-argument form reads DEFAULT_XML_ATTRIBUTE at construction time, so it
        // normally yields "p".
        this(DEFAULT_XML_ATTRIBUTE, pattern);
    }

    public static String DEFAULT_XML_ATTRIBUTE = "p";

    @Override
    public void toXml(BaseContext context, XmlRequest xmlObject) {
        // A pattern that Tools.isEmpty rejects adds no attribute.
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
     * Reads the attribute name via the superclass first, then the pattern, as writeToParcel wrote
     * them.
     */
    public FilterByTextPattern(ParcelReader reader) {
        super(reader);
        _pattern = reader.readString();
    }
}
