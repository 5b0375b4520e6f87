package com.mibetro.common.messages;

import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.serialization.MibetroParcelable;

/**
 * An item of a list that is read from the server: it fills itself from one element of the XML
 * response.
 */
public interface OnlineListDataObject extends MibetroParcelable {

    void parseFromXml(XmlResponseElement element);
}
