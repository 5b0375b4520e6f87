/*
 * Holds the one attribute name under which subclasses write their value. It parcels that name
 * first. Each subclass's writeToParcel calls super before appending its own fields, and each
 * reading constructor calls super(reader) first, so both sides stay in step.
 */
package com.mibetro.common.filters;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

/**
 * Общая часть фильтров, информацию для которых в xml-запрос загоняет в 1 атрибут
 */
public abstract class SingleAttributeMessageFilter implements MessageFilter {

    private String _xmlAttributeName;

    public SingleAttributeMessageFilter(String xmlAttributeName) {
        _xmlAttributeName = xmlAttributeName;
    }

    public String getXmlAttributeName() {
        return _xmlAttributeName;
    }

    @Override
    public void writeToParcel(ParcelWriter parcelWriter) {
        parcelWriter.writeString(_xmlAttributeName);
    }

    /**
     * Consumes the leading string that writeToParcel wrote, leaving the stream positioned at the
     * subclass's fields.
     */
    public SingleAttributeMessageFilter(ParcelReader parcelReader) {
        _xmlAttributeName = parcelReader.readString();
    }
}
